package com.selbezo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.selbezo.app.util.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ImageLoader under the name some screens use, plus the JPEG copies made of pictures before they
 * are uploaded. A copy named without a directory goes to mctools/temp on the external storage.
 */
public class ImageUtil extends ImageLoader {

    private static File target(String nameOrPath) {
        File f = new File(nameOrPath);
        if (f.isAbsolute()) {
            return f;
        }
        return new File(new File(Environment.getExternalStorageDirectory(), "mctools/temp"), nameOrPath);
    }

    /** Decodes the picture at most maxWidth x maxHeight (0: no bound), halving its size as needed. */
    private static Bitmap decode(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while ((maxWidth > 0 && opts.outWidth / sample > maxWidth)
                || (maxHeight > 0 && opts.outHeight / sample > maxHeight)) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Writes bitmap as a JPEG of at most maxKb KB to dest: from startQuality down by 10 until it
     * fits (or quality 10). Returns dest, or null when it could not be written.
     */
    private static File writeJpeg(Bitmap bitmap, File dest, int maxKb, int startQuality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = startQuality;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() / 1024 > maxKb && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();
        File dir = dest.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest);
            out.writeTo(fos);
            return dest;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** A JPEG copy of the picture at srcPath of at most maxKb KB, named dest (a name or a path). */
    public static File compressFileToSize(String srcPath, String dest, int maxKb) {
        return writeJpeg(decode(srcPath, 0, 0), target(dest), maxKb, 90);
    }

    /**
     * Like compressFileToSize, first bounded to maxWidth x maxHeight, starting at the given quality
     * (0.8 = 80).
     */
    public static File compressFileAdaptive(String srcPath, String dest, int maxKb, float quality,
                                            int maxWidth, int maxHeight) {
        return writeJpeg(decode(srcPath, maxWidth, maxHeight), target(dest), maxKb, (int) (quality * 100));
    }

    /** A JPEG copy (at most 1 MB) of the picture in dir (under the external storage) as name.jpg. */
    public static File compressImageToDir(Context context, String srcPath, String dir, String name) {
        File dest = new File(new File(Environment.getExternalStorageDirectory(), dir), name + ".jpg");
        return writeJpeg(decode(srcPath, 0, 0), dest, 1024, 90);
    }
}
