package com.duowan.groundhog.mctools.activity.skin.pre3d;

import java.util.List;

/**
 * The texture map of a box read from a skin geometry, for Box: a cube of size (w, h, d) whose
 * texture starts at (u, v) lies on the image as the game lays it out: top (u+d, v) and bottom
 * (u+d+w, v), each w by d; then in the row below, d+h high: the side at -x (u, v+d), the front
 * (u+d, v+d), the side at +x (u+d+w, v+d) and the back (u+2d+w, v+d). A mirrored cube swaps its
 * two sides and flips every face left to right.
 */
public class PartFactory {

    public static float[][] buildUvs(int u, int v, List<Integer> size, int textureWidth, int textureHeight, boolean mirror) {
        int w = size.get(0);
        int h = size.get(1);
        int d = size.get(2);
        // x, y, width, height on the image, in Box's row order: front, right (+x), back, left (-x), top, bottom
        int[][] regions = {
                {u + d, v + d, w, h},
                {u + d + w, v + d, d, h},
                {u + d + d + w, v + d, w, h},
                {u, v + d, d, h},
                {u + d, v, w, d},
                {u + d + w, v, w, d},
        };
        if (mirror) {
            int[] right = regions[1];
            regions[1] = regions[3];
            regions[3] = right;
        }
        float[][] uvs = new float[6][8];
        for (int i = 0; i < 6; i++) {
            float left = regions[i][0] / (float) textureWidth;
            float right = (regions[i][0] + regions[i][2]) / (float) textureWidth;
            float top = regions[i][1] / (float) textureHeight;
            float bottom = (regions[i][1] + regions[i][3]) / (float) textureHeight;
            if (mirror) {
                float t = left;
                left = right;
                right = t;
            }
            uvs[i] = new float[]{left, top, right, top, right, bottom, left, bottom};
        }
        return uvs;
    }
}
