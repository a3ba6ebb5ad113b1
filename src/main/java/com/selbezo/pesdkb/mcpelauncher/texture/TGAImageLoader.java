/*
 * Reads the whole stream into memory, takes the fields of the 18-byte header, unpacks the pixel
 * data into a flat ARGB array in stored order, then copies it into a Bitmap row by row, reversing
 * the row order for bottom-up images.
 */
package com.selbezo.pesdkb.mcpelauncher.texture;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a TGA image (the game's atlas images): true colour, 24 or 32 bits, plain or run-length
 * encoded, stored bottom-up or top-down.
 */
public class TGAImageLoader {

    public Bitmap load(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        in.close();
        byte[] d = bos.toByteArray();
        // The image ID field of this length follows the header, so pixel data starts at 18 +
        // idLength.
        int idLength = d[0] & 0xff;
        int imageType = d[2] & 0xff;
        // 16-bit little-endian values: bytes 0x40, 0x01 give 320.
        int width = (d[12] & 0xff) | (d[13] & 0xff) << 8;
        int height = (d[14] & 0xff) | (d[15] & 0xff) << 8;
        int bpp = (d[16] & 0xff) / 8;
        boolean topDown = (d[17] & 0x20) != 0;
        // Type 2 is uncompressed true colour and 10 its run-length form.
        if ((imageType != 2 && imageType != 10) || (bpp != 3 && bpp != 4)) {
            throw new IOException("Unsupported TGA image type " + imageType + " with " + bpp * 8 + " bits");
        }
        int[] pixels = new int[width * height];
        int pos = 18 + idLength;
        int n = 0;
        while (n < pixels.length) {
            int count = 1;
            boolean run = false;
            if (imageType == 10) {
                int header = d[pos++] & 0xff;
                // Low 7 bits hold count minus 1, the high bit marks a run: 0x83 is one pixel
                // repeated 4 times, 0x03 is 4 raw pixels.
                count = (header & 0x7f) + 1;
                run = (header & 0x80) != 0;
            }
            for (int i = 0; i < count && n < pixels.length; i++) {
                if (!run || i == 0) {
                    // Stored as B, G, R and, for 32 bits, A; 24-bit pixels get full opacity.
                    int b = d[pos] & 0xff, g = d[pos + 1] & 0xff, r = d[pos + 2] & 0xff;
                    int a = bpp == 4 ? d[pos + 3] & 0xff : 0xff;
                    pixels[n] = a << 24 | r << 16 | g << 8 | b;
                    pos += bpp;
                } else {
                    // Later pixels of a run copy the one just read.
                    pixels[n] = pixels[n - 1];
                }
                n++;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            // With height 4 and bottom-up storage, the first stored row goes to bitmap row 3.
            int row = topDown ? y : height - 1 - y;
            bitmap.setPixels(pixels, y * width, width, 0, row, width, 1);
        }
        return bitmap;
    }
}
