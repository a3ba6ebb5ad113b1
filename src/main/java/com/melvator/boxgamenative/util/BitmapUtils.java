/*
 * Shrinks a bitmap toward a size limit by re-encoding it as JPEG at falling quality, then decodes
 * the result into a new Bitmap. The input bitmap is recycled, so callers must not use it
 * afterwards.
 */
package com.melvator.boxgamenative.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * Size is checked in whole kilobytes, so 1023 bytes counts as 0. Qualities tried are 100, then
     * 90, 80 and so on down to 0. For example, an image still over maxKb at quality 0 is returned
     * at quality 0. Null input returns null.
     */
    public static Bitmap compressImage(Bitmap image, int maxKb) {

        if (image == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中  
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 90;
        // 循环判断如果压缩后图片是否大于maxKb,大于继续压缩，质量降到0为止  
        while (baos.toByteArray().length / 1024 > maxKb && options >= 0) {
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中  
            options -= 10;// 每次都减少10  
        }
        // 把压缩后的数据baos存放到ByteArrayInputStream中  
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // 把ByteArrayInputStream数据生成图片  
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);

        // The returned bitmap is a separate decode, so recycling the source only frees the input's
        // pixels.
        if (!image.isRecycled()) {
            image.recycle();
        }
        return bitmap;
    }

}
