/*
 * Robolectric test of the image picker. A stub MediaStore provider supplies three images in two
 * folders. ImgFileListActivity lists the folders after an all-images row and opens
 * AImgFileListActivity for the folder tapped. That screen limits checked images to pickNum and
 * returns the chosen paths, and the folder list passes them on to its own caller and finishes.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.imagechoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Choosing images: the folders, a folder's images up to the allowed number, the choice handed back. */
@RunWith(RobolectricTestRunner.class)
public class ImageChooseTest {

    /** The device's images: two in Camera, one in Screenshots. */
    public static class Media extends ContentProvider {
        /**
         * Each row is an image path and the name of its folder: two in Camera, one in Screenshots.
         */
        static final String[][] IMAGES = {
                {"/sdcard/DCIM/a.jpg", "Camera"}, {"/sdcard/DCIM/b.jpg", "Camera"}, {"/sdcard/Pictures/c.png", "Screenshots"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds a cursor with whatever columns the caller asks for: the DATA column gets the
            // path and every other column gets the folder name, so a folder-name column reads as
            // the folder. Selection, arguments and order are ignored, so every query returns all
            // three rows in array order.
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] image : IMAGES) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? image[0] : image[1];
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * The provider only answers queries; creation succeeds and insert, delete and update
         * change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY sends the picker's image queries to Media instead
        // of a real media store.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /**
     * The picker expects the already-chosen paths as a Bundle holding "filelist", nested under the
     * "filelist" extra (empty here), plus pickNum, the largest number of images that may be
     * checked.
     */
    private static Intent withList(Intent intent, int pickNum) {
        Bundle b = new Bundle();
        b.putStringArrayList("filelist", new ArrayList<String>());
        intent.putExtra("filelist", b);
        intent.putExtra("pickNum", pickNum);
        return intent;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aFolderIsOpenedAndTheChosenImageGoesBackToTheCaller() {
        ImgFileListActivity folders = Robolectric.buildActivity(ImgFileListActivity.class,
                withList(new Intent(RuntimeEnvironment.getApplication(), ImgFileListActivity.class), 1)).setup().get();
        ListView list = (ListView) folders.findViewById(R.id.listview);
        // Three rows: the all-images row first, then Camera and Screenshots.
        assertEquals(3, list.getAdapter().getCount());
        View all = list.getAdapter().getView(0, null, list);
        assertEquals("全部图片", text(all, R.id.filename_textview));
        // The all-images row counts all three images; Camera, below, counts its two.
        assertEquals("(3)", text(all, R.id.filecount_textview));
        View camera = list.getAdapter().getView(1, null, list);
        assertEquals("Camera", text(camera, R.id.filename_textview));
        assertEquals("(2)", text(camera, R.id.filecount_textview));

        // Position 1 is Camera, because position 0 is the all-images row.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(folders).getNextStartedActivity();
        assertEquals(AImgFileListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Camera", open.getStringExtra("dirname"));

        AImgFileListActivity images = Robolectric.buildActivity(AImgFileListActivity.class, open).setup().get();
        GridView grid = (GridView) images.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        ((CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.checkBox1)).performClick();
        // The counter shows checked images over the limit: one of pickNum 1.
        assertEquals("1/1", ((TextView) images.findViewById(R.id.show_tv)).getText().toString());
        // one image allowed: the second is refused and stays unchecked
        CheckBox second = (CheckBox) grid.getAdapter().getView(1, null, grid).findViewById(R.id.checkBox1);
        second.performClick();
        assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(false, second.isChecked());

        images.findViewById(R.id.upload_bt).performClick();
        assertTrue(images.isFinishing());
        Intent chosen = shadowOf(images).getResultIntent();
        // The image screen returns result code 1 with the chosen paths in the same nested Bundle
        // shape it was given.
        assertEquals(1, shadowOf(images).getResultCode());
        assertEquals(Arrays.asList("/sdcard/DCIM/a.jpg"), chosen.getBundleExtra("filelist").getStringArrayList("filelist"));

        // the folder list hands the choice on to its caller and closes
        shadowOf(folders).receiveResult(open, 1, chosen);
        assertTrue(folders.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(folders).getResultCode());
        assertEquals(Arrays.asList("/sdcard/DCIM/a.jpg"),
                shadowOf(folders).getResultIntent().getBundleExtra("filelist").getStringArrayList("filelist"));
    }
}
