package com.duowan.groundhog.mctools.activity.skin.pre3d.vos;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A texture as a node wears it: the id under which ModelManager keeps the image, whether it
 * repeats past the edges, and its texture environments (mode GL_MODULATE by default).
 */
public class TextureInfo {
    public final String textureId;
    public boolean repeatU = true;
    public boolean repeatV = true;
    public final List<TexEnv> envs = new ArrayList<TexEnv>();

    public TextureInfo(String textureId) {
        this.textureId = textureId;
        envs.add(new TexEnv());
    }

    public static class TexEnv {
        public int mode = GL10.GL_MODULATE;
    }
}
