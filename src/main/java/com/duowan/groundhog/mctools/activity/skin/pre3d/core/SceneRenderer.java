/*
 * Every method here runs on the GL thread except textureChanged, which may be called from any
 * thread, so the two texture maps are guarded by the renderer's own lock. A new surface clears the
 * upload cache and asks the Scene to rebuild itself. A size change sets the projection. Each frame
 * first lets the host move the model, then sets the background, alpha test and lights, and walks
 * the node tree depth first.
 */
package com.duowan.groundhog.mctools.activity.skin.pre3d.core;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.duowan.groundhog.mctools.activity.skin.pre3d.ModelManager;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.Color4;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.Light;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.RenderConfig;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.TextureInfo;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.Vector3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a Scene with OpenGL ES 1.0: the camera stands 5 units in front of the origin (on +z)
 * looking at it with a 60 degree field of view; each node is moved by its parent's transform,
 * then its position (or its pivot), rotation (x, then y, then z) and scale; a node wears the
 * first of its textures, uploaded from ModelManager the first time it is drawn.
 */
public class SceneRenderer implements GLSurfaceView.Renderer {
    private final Scene scene;
    /**
     * Texture id to GL texture name; the names are only valid in the context that made them.
     */
    private final Map<String, Integer> glTextures = new HashMap<String, Integer>();
    /**
     * Ids whose pixels were replaced since their last upload; bind consumes one entry per upload.
     */
    private final List<String> changed = new ArrayList<String>();

    public SceneRenderer(Scene scene) {
        this.scene = scene;
    }

    /** ModelManager has new pixels under this id: they are uploaded again at the next frame. */
    public synchronized void textureChanged(String id) {
        // List.remove drops only one occurrence, so an id reported twice before a draw is uploaded
        // again at two binds in a row.
        changed.add(id);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        synchronized (this) {
            // a new GL context holds none of the earlier uploads
            glTextures.clear();
            changed.clear();
        }
        // LEQUAL lets a face drawn later at the same depth pass the test, so it shows over the
        // earlier one.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glShadeModel(GL10.GL_SMOOTH);
        // Runs last, after the texture cache is emptied, so whatever the host builds is drawn and
        // uploaded fresh in this context.
        scene.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // For example 1080 by 1920 gives an aspect of 0.5625; a zero height falls back to 1
        // instead of an infinite or NaN aspect.
        GLU.gluPerspective(gl, 60f, height == 0 ? 1f : (float) width / height, 0.1f, 100f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The move comes before drawing, so this frame already shows it.
        scene.update();
        float[] bg = scene.getBackground().toFloats();
        gl.glClearColor(bg[0], bg[1], bg[2], bg[3]);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Moving the world 5 units back along -z stands in for a camera at (0, 0, 5).
        gl.glTranslatef(0f, 0f, -5f);

        RenderConfig config = scene.getConfig().getRenderConfig();
        // With no config, alpha testing is off and nearest filtering is on (see the draw call
        // below); a fully transparent texel fails GREATER 0 and writes neither colour nor depth,
        // so it cannot hide faces behind it.
        if (config != null && config.alphaTest) {
            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glAlphaFunc(GL10.GL_GREATER, 0f);
        } else {
            gl.glDisable(GL10.GL_ALPHA_TEST);
        }
        setLights(gl);
        // The vertex array stays on for the whole tree; the texture coordinate array is switched
        // per node.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        drawNode(gl, scene.getRoot(), config == null || config.nearestTexels);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    private void setLights(GL10 gl) {
        List<Light> lights = scene.lights();
        if (lights.isEmpty()) {
            gl.glDisable(GL10.GL_LIGHTING);
            return;
        }
        gl.glEnable(GL10.GL_LIGHTING);
        // Only the first 8 lights are used, the number OpenGL ES 1.0 must support; positions are
        // taken through the camera translate already loaded, and w = 1 makes each light
        // positional.
        for (int i = 0; i < lights.size() && i < 8; i++) {
            Light light = lights.get(i);
            int id = GL10.GL_LIGHT0 + i;
            gl.glEnable(id);
            gl.glLightfv(id, GL10.GL_POSITION, new float[]{light.position.x, light.position.y, light.position.z, 1f}, 0);
            gl.glLightfv(id, GL10.GL_AMBIENT, light.ambient.toFloats(), 0);
            gl.glLightfv(id, GL10.GL_DIFFUSE, light.diffuse.toFloats(), 0);
            gl.glLightfv(id, GL10.GL_SPECULAR, light.specular.toFloats(), 0);
            // All lights write the same material emission, so the last light's emissive colour is
            // the one that holds.
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, light.emissive.toFloats(), 0);
        }
    }

    private void drawNode(GL10 gl, SceneNode node, boolean nearest) {
        // The push and the pop at the end let children inherit this node's transform while
        // siblings do not.
        gl.glPushMatrix();
        Vector3 p = node.position();
        Vector3 r = node.rotation();
        Vector3 pivot = node.getPivot();
        if (pivot != null) {
            gl.glTranslatef(pivot.x, pivot.y, pivot.z);
        } else {
            gl.glTranslatef(p.x, p.y, p.z);
        }
        // A vertex is turned by z first, then y, then x, because each call multiplies onto the
        // right.
        gl.glRotatef(r.x, 1f, 0f, 0f);
        gl.glRotatef(r.y, 0f, 1f, 0f);
        gl.glRotatef(r.z, 0f, 0f, 1f);
        if (pivot != null) {
            // Example: pivot (0, 2, 0), position (0, 0, 0), 90 degrees about x: the translate to
            // the pivot, the turn and this translate by (0, -2, 0) turn the node about the point
            // at y = 2.
            gl.glTranslatef(p.x - pivot.x, p.y - pivot.y, p.z - pivot.z);
        }
        // Scaling last means it works along the node's own, already turned axes.
        gl.glScalef(node.scale().x, node.scale().y, node.scale().z);

        if (node.getVertices() != null) {
            // A node whose texture ModelManager lacks is still drawn, in plain white.
            boolean textured = !node.textures().isEmpty() && bind(gl, node.textures().get(0), nearest);
            // White keeps MODULATE from tinting the texels.
            gl.glColor4f(1f, 1f, 1f, 1f);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, node.getVertices());
            if (textured) {
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, node.getTexCoords());
            }
            // The index count is the buffer's capacity, 36 for a Box (six faces of two triangles).
            gl.glDrawElements(GL10.GL_TRIANGLES, node.getIndices().capacity(), GL10.GL_UNSIGNED_SHORT, node.getIndices());
            if (textured) {
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glDisable(GL10.GL_TEXTURE_2D);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            drawNode(gl, node.getChildAt(i), nearest);
        }
        gl.glPopMatrix();
    }

    /** Binds the texture, uploading it first if this context doesn't hold it; false when ModelManager has no such texture. */
    private boolean bind(GL10 gl, TextureInfo info, boolean nearest) {
        Integer glId;
        synchronized (this) {
            // A changed id loses its old GL texture, so the lookup below misses and the new pixels
            // are uploaded.
            if (changed.remove(info.textureId)) {
                Integer old = glTextures.remove(info.textureId);
                if (old != null) {
                    gl.glDeleteTextures(1, new int[]{old}, 0);
                }
            }
            glId = glTextures.get(info.textureId);
        }
        // The upload runs outside the lock so textureChanged is not held up by GL work.
        if (glId == null) {
            ModelManager.Texture texture = ModelManager.getInstance().getTexture(info.textureId);
            if (texture == null) {
                return false;
            }
            int[] ids = new int[1];
            gl.glGenTextures(1, ids, 0);
            glId = ids[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, glId);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texture.width, texture.height, 0,
                    GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, toRgba(texture));
            synchronized (this) {
                glTextures.put(info.textureId, glId);
            }
        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, glId);
        }
        // Filter, wrap and environment are set at every bind because the render config and the
        // TextureInfo may change between frames.
        int filter = nearest ? GL10.GL_NEAREST : GL10.GL_LINEAR;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, info.repeatU ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, info.repeatV ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE);
        int mode = info.envs.isEmpty() ? GL10.GL_MODULATE : info.envs.get(0).mode;
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, mode);
        return true;
    }

    private static ByteBuffer toRgba(ModelManager.Texture texture) {
        // Four bytes per pixel in R, G, B, A order; for example 0x80FF0000 becomes FF 00 00 80.
        ByteBuffer buffer = ByteBuffer.allocateDirect(texture.pixels.length * 4).order(ByteOrder.nativeOrder());
        for (int argb : texture.pixels) {
            buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
        buffer.position(0);
        return buffer;
    }
}
