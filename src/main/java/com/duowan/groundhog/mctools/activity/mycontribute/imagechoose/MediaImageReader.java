/*
 * Turns the media store's external image table, newest modification first, into plain lists: every
 * file path, the paths in one named bucket, or one ImageFolder per bucket with a cover path and a
 * count. All three methods share query(), which returns null on failure, and in that case they
 * return an empty list. Each loop skips rows with an empty path and logs any error. Rows read
 * before an error are kept, and the cursor is closed in a finally block.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.imagechoose;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaImageReader {
    private static final Uri IMG_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    Context context;

    public MediaImageReader(Context con) {
        context = con;
    }

    /**
     * Any Throwable from the resolver is logged and turned into a null return. The newest-first
     * sort order is what lets getImageAlbums take the first row of a bucket as its cover.
     */
    private Cursor query(String[] picColumns) {
        Cursor ret = null;
        try {
            ContentResolver cr = context.getContentResolver();
            ret = cr.query(IMG_URI, picColumns, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc");
        } catch (Throwable ex) {
            Log.i("ReadwAlbum", "query fail: " + ex);
        }
        return ret;
    }

    public ArrayList<String> getAllImagePaths() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cur;
        if ((cur = query(new String[]{MediaStore.Images.Media.DATA})) == null) {
            return list;
        }
        try {
            while (cur.moveToNext()) {
                String gPath = cur.getString(0);
                if (gPath != null && gPath.length() != 0) {
                    // Paths are stored in absolute form so every method returns the same format.
                    list.add(new File(gPath).getAbsolutePath());
                }
            }
        } catch (Throwable ex) {
            Log.i("ReadwAlbum", "" + ex);
        } finally {
            try {
                cur.close();
            } catch (Throwable exio) {
            }
        }
        return list;
    }

    /**
     * A null dir means no filter, giving the same result as getAllImagePaths. Otherwise the bucket
     * display name must match exactly, so "Camera" does not match "camera".
     */
    public ArrayList<String> getImagePathsByBucket(String dir) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cur;
        if ((cur = query(new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME})) == null) {
            return list;
        }
        try {
            while (cur.moveToNext()) {
                String gPath = cur.getString(0);
                if (gPath == null || gPath.length() == 0) {
                    continue;
                }
                String gDir = cur.getString(1);
                if (dir != null && !dir.equals(gDir)) {
                    continue;
                }
                list.add(new File(gPath).getAbsolutePath());
            }
        } catch (Throwable ex) {
            Log.i("ReadwAlbum", "a(dir) EX: " + ex);
        } finally {
            try {
                cur.close();
            } catch (Throwable exio) {
            }
        }
        return list;
    }

    /**
     * Groups rows by bucket display name and keeps, for each bucket, the path of its first
     * (newest) image and a running count.
     */
    public ArrayList<ImageFolder> getImageAlbums() {
        ArrayList<ImageFolder> list = new ArrayList<ImageFolder>();
        // Insertion order is kept, so albums come out ordered by their newest image. Each value is
        // {cover path, Integer count}.
        LinkedHashMap<String, Object[]> res = new LinkedHashMap<String, Object[]>();
        Cursor cur;
        if ((cur = query(new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME})) == null) {
        } else {
            try {
                while (cur.moveToNext()) {
                    String gPath = cur.getString(0);
                    if (gPath == null || gPath.length() == 0) {
                        continue;
                    }
                    String gDir = cur.getString(1);
                    // Rows with no bucket name all fall into a single group under the empty key.
                    if (gDir == null || gDir.length() == 0) {
                        gDir = "";
                    }
                    Object[] v = res.get(gDir);
                    if (v == null) {
                        // The first row seen for a bucket is its newest image, so it becomes the
                        // cover and starts the count at 1.
                        res.put(gDir,
                                new Object[]{new File(gPath).getAbsolutePath(),
                                        1});
                    } else {
                        // The count is boxed. For three rows in one bucket it goes 1, 2, 3.
                        v[1] = ((Integer) v[1]).intValue() + 1;
                    }
                }
            } catch (Throwable ex) {
                Log.i("ReadwAlbum", "" + ex);
            } finally {
                try {
                    cur.close();
                } catch (Throwable exio) {
                }
            }
        }

        for (Map.Entry<String, Object[]> en : res.entrySet()) {
            Object[] v = en.getValue();
            // The arguments are cover path, bucket name and count, in that order. The count is
            // passed as text, so a count of 3 becomes "3".
            list.add(new ImageFolder((String) v[0], en.getKey(), String.valueOf(v[1])));
        }
        return list;
    }

}
