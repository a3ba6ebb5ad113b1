package com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives;

import com.duowan.groundhog.mctools.activity.skin.pre3d.core.SceneNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A box of the given width (x), height (y) and depth (z), centred on its position. The texture
 * map has one row per face in the order front (+z), right (+x), back (-z), left (-x), top (+y),
 * bottom (-y); each row holds the (u, v) of the face's top-left, top-right, bottom-right and
 * bottom-left corners as seen from outside. A null map leaves the faces untextured.
 */
public class Box extends SceneNode {
    private final float width;
    private final float height;
    private final float depth;

    public Box(float width, float height, float depth, float[][] uvMap) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        float x = width / 2f;
        float y = height / 2f;
        float z = depth / 2f;
        float[][][] faces = {
                {{-x, y, z}, {x, y, z}, {x, -y, z}, {-x, -y, z}},      // front
                {{x, y, z}, {x, y, -z}, {x, -y, -z}, {x, -y, z}},      // right
                {{x, y, -z}, {-x, y, -z}, {-x, -y, -z}, {x, -y, -z}},  // back
                {{-x, y, -z}, {-x, y, z}, {-x, -y, z}, {-x, -y, -z}},  // left
                {{-x, y, -z}, {x, y, -z}, {x, y, z}, {-x, y, z}},      // top
                {{-x, -y, z}, {x, -y, z}, {x, -y, -z}, {-x, -y, -z}},  // bottom
        };
        vertices = ByteBuffer.allocateDirect(6 * 4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords = ByteBuffer.allocateDirect(6 * 4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        indices = ByteBuffer.allocateDirect(6 * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int f = 0; f < 6; f++) {
            for (int c = 0; c < 4; c++) {
                vertices.put(faces[f][c]);
                if (uvMap != null && f < uvMap.length && uvMap[f] != null) {
                    texCoords.put(uvMap[f][c * 2]).put(uvMap[f][c * 2 + 1]);
                } else {
                    texCoords.put(0f).put(0f);
                }
            }
            // two triangles: top-left, bottom-left, bottom-right and top-left, bottom-right, top-right
            short first = (short) (f * 4);
            indices.put(first).put((short) (first + 3)).put((short) (first + 2));
            indices.put(first).put((short) (first + 2)).put((short) (first + 1));
        }
        vertices.position(0);
        texCoords.position(0);
        indices.position(0);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getDepth() {
        return depth;
    }
}
