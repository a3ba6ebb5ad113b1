package com.duowan.groundhog.mctools.activity.skin.pre3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbezo.pesdk.mcfloat.util.EncryptUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a skin image for the 3D preview; an encrypted skin (encryptType above 0) is decrypted
 * first. Null when the image can't be read.
 */
public class ImageLoader {

    public static Bitmap loadBitmap(String path, int encryptType) {
        if (path == null) {
            return null;
        }
        try {
            return loadBitmap(new FileInputStream(path), encryptType);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The stream is closed. */
    public static Bitmap loadBitmap(InputStream in, int encryptType) {
        if (in == null) {
            return null;
        }
        try {
            if (encryptType > 0) {
                in = EncryptUtil.decodeImage(null, in, null, true);
            }
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
