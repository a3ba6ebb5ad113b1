package com.selbezo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.selbezo.model.entity.ContributeImageItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BitmapUtil {

    static Map<Integer,Bitmap> bitmapCache = new HashMap<Integer,Bitmap>();

    /**
     * Draws a watermark resource onto a copy of the bitmap at the bottom-right.
     * The margin is 14px (width < 1024), 18px (1024 to 1919) or 24px (otherwise).
     * The watermark is scaled to at most half the bitmap's size. The source bitmap is recycled.
     *
     * @param context    Context with resources
     * @param drawableId resource ID of the watermark image
     * @param src        the source bitmap
     * @return the bitmap with watermark, or src on error
     */
    public static Bitmap addWatermark(Context context, int drawableId, Bitmap src) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            Bitmap temp = src.copy(Bitmap.Config.ARGB_8888, true);
            BitmapFactory.decodeResource(context.getResources(), drawableId, opts);

            int watermarkWidth = opts.outWidth;
            int watermarkHeight = opts.outHeight;

            int srcWidth = temp.getWidth();
            int srcHeight = temp.getHeight();

            // Limit the watermark to half the source size
            if (watermarkWidth > srcWidth / 2) {
                watermarkHeight = srcWidth / 2 * watermarkHeight / watermarkWidth;
                watermarkWidth = srcWidth / 2;
            }
            if (watermarkHeight > srcHeight / 2) {
                watermarkWidth = srcHeight / 2 * watermarkWidth / watermarkHeight;
                watermarkHeight = srcHeight / 2;
            }

            // Decode the watermark bitmap
            opts.inJustDecodeBounds = false;
            opts.outHeight = watermarkHeight;
            opts.outWidth = watermarkWidth;
            Bitmap watermark = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId, null), watermarkWidth, watermarkHeight, true);

            Bitmap result = Bitmap.createBitmap(temp);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();

            // Determine margin based on image width
            int margin;
            if (srcWidth >= 1920 || srcWidth < 1024) {
                margin = srcWidth >= 1920 ? 24 : 14;
            } else {
                margin = 18;
            }

            paint.setAlpha(180);

            // Draw watermark at bottom-right with margin
            canvas.drawBitmap(watermark,
                    Math.abs(srcWidth - watermark.getWidth() - margin),
                    Math.abs(srcHeight - watermark.getHeight() - margin),
                    paint);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();

            watermark.recycle();
            watermark.recycle();
            src.recycle();
            temp.recycle();

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return src;
        }
    }

    /**
     * Compresses a bitmap to under 120KB by iteratively reducing JPEG quality.
     * Starts at quality 100, decrements by 5 until output <= 120KB or quality <= 0.
     * Does NOT recycle the input bitmap.
     *
     * @param source input bitmap to compress
     * @return a new bitmap decoded from the compressed output, or null if source is null
     */
    public static Bitmap compressToLimit(Bitmap source) {
        if (source == null) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        int quality = 100;
        while (baos.toByteArray().length / 1024 > 120) {
            quality -= 5;
            if (quality > 100 || quality <= 0) {
                break;
            }
            baos.reset();
            source.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        LogUtil2.log("BitmapUtil", "" + baos.toByteArray().length / 1024);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(bais, null, null);
    }

    /**
     * Compresses a bitmap with a given minimum quality floor.
     * Starts at quality 85, decrements by 10 until output <= 100KB or quality <= minQuality.
     * Does NOT recycle the input bitmap.
     *
     * @param source     input bitmap to compress
     * @param minQuality minimum JPEG quality to use
     * @return a new bitmap decoded from the compressed output, or null if source is null
     */
    public static Bitmap compressWithMinQuality(Bitmap source, int minQuality) {
        if (source == null) return null;
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream baos = null;
        Bitmap out = null;
        try {
            baos = new ByteArrayOutputStream();

            int quality = 85;
            source.compress(Bitmap.CompressFormat.JPEG, quality, baos);

            // Reduce quality until under 100KB or minQuality floor reached
            while (baos.toByteArray().length / 1024 > 100) {
                quality -= 10;
                if (quality <= minQuality) {
                    break;
                }
                baos.reset();
                source.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }

            bais = new ByteArrayInputStream(baos.toByteArray());
            out = BitmapFactory.decodeStream(bais, null, null);
            return out;
        } catch (Exception ex) {
            ex.printStackTrace();
            return out;
        } finally {
            // 关闭内存流（实际不产生 IO，习惯上关闭）
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Decodes a file into a Bitmap if it exists, otherwise returns null.
     *
     * @param file the file to decode (may be null)
     * @return decoded Bitmap, or null if file is null or does not exist
     */
    public static Bitmap decodeFileIfExists(File file) {
        if (file == null) return null;
        if (file.exists()) {
            return android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }

    /**
     * 读取图片的实际宽高，设置到ContributeImageItem中
     *
     * @param file    图片文件
     * @param newItem 图片信息对象（可为 null，此时忽略）
     */
    public static void readImageSize(File file, ContributeImageItem newItem) {
        if (file == null || newItem == null) {
            return;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(fis, null, opts);
            } finally {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                newItem.setImageHeight(opts.outHeight);
                newItem.setImageWidth(opts.outWidth);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存 Bitmap 为 JPEG 文件到指定目录
     *
     * @param directory 保存目录
     * @param fileName  文件名（不含扩展名）
     * @param bitmap    要保存的 Bitmap
     * @param recycle   保存后是否回收 Bitmap
     */
    public static void saveJpeg(File directory, String fileName, Bitmap bitmap, boolean recycle) {
        if (bitmap == null || directory == null) return;
        try {
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(directory, fileName + ".jpg");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (recycle && bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * 压缩图片：超过1M时先以质量50压缩，再读取采样后的尺寸（宽图按480、高图按800限制），
     * 最后将原图按120KB上限压缩
     *
     * @param source 原始图片
     * @return 压缩后的图片，如果图片小于80KB则返回原图
     */
    public static Bitmap scaleAndCompress(Bitmap source) {
        if (source == null) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int size = baos.toByteArray().length / 1024;

        if (size > 1024) {
            baos.reset();
            source.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        } else if (size < 80) {
            return source;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bais, null, opts);
        opts.inJustDecodeBounds = false;

        // 宽图按480限制宽度，高图按800限制高度
        int w = opts.outWidth;
        int h = opts.outHeight;
        int sampleSize = 1;
        if (w > h && w > 480) {
            sampleSize = (int) (opts.outWidth / 480f);
        } else if (w < h && h > 800) {
            sampleSize = (int) (opts.outHeight / 800f);
        }
        if (sampleSize <= 0) sampleSize = 1;
        opts.inSampleSize = sampleSize;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        bais = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.decodeStream(bais, null, opts);

        return compressToLimit(source);
    }

    public static ByteArrayOutputStream compressToStream(Bitmap source, int minQuality) {
        if (source == null) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        int quality = 95;
        source.compress(format, quality, baos);

        while (baos.toByteArray().length / 1024 > 100) {
            quality -= 5;
            if (quality <= minQuality) {
                break;
            }
            baos.reset();
            source.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        return baos;
    }
}
