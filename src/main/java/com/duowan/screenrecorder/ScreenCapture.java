/*
 * Takes one screenshot through MediaProjection and saves it as a JPEG. sendScreenCaptureIntent
 * asks the user for capture permission; the result code and Intent from that request are passed to
 * startRecording. startRecording posts three steps to the Handler at 100, 800 and 1200 ms: get the
 * projection if none is held and mirror the screen into a virtual display that renders into the
 * ImageReader, grab and save the latest frame, then release the display. The projection is kept
 * between calls and reused. The Callback gets the saved File on success and no argument on
 * failure.
 */
package com.duowan.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.Log;

import com.selbezo.util.Callback;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenCapture {

    private Activity activity;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaProjectionManager projectionManager;
    private final String tag = "ScreenPicture";
    private ImageReader imageReader;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so every
     * posted step runs there.
     */
    Handler handler = new Handler();

    public ScreenCapture(Activity activity) {
        // Any failure here is only printed and can leave projectionManager or imageReader null;
        // sendScreenCaptureIntent checks projectionManager.
        try {
            this.activity = activity;
            projectionManager = (MediaProjectionManager) this.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Screen-sized RGBA reader holding at most 2 frames; its Surface is the target of the
            // virtual display.
            imageReader = ImageReader.newInstance(DensityUtil.getScreenWidth(this.activity),
                    DensityUtil.getScreenHeight(this.activity), PixelFormat.RGBA_8888, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setUpMediaProjection(int resultCode, Intent data) {
        Log.e(tag, "setUpMediaProjection");
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
    }

    /**
     * Copies plane 0 of the newest frame into a bitmap, crops it to the frame size and writes it
     * as JPEG at quality 80. The finally block recycles the bitmap, closes the Image and closes
     * the stream on every path.
     */
    private void captureScreen(final File toSave, final Callback success) {
        Log.e(tag, "startCapture");
        Image image = null;
        FileOutputStream fos = null;
        Bitmap bitmap = null;
        try {
            // Returns null when no frame has arrived yet, e.g. when the virtual display did not
            // exist in time.
            image = imageReader.acquireLatestImage();
            if (image == null) {
                Log.e(tag, "image is null");
                success.invoke();
                ToastUtil.showToast(activity, "截图失败");
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows can be padded past the pixels, e.g. width 1080, pixelStride 4 and rowStride
            // 4352 give 32 bytes of padding. The bitmap is then made 1088 pixels wide so the
            // buffer copies row for row, and the crop below cuts it back to 1080.
            int rowPadding = rowStride - pixelStride * width;
            // create bitmap
            bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

            if (bitmap != null) {
                Log.e(tag, "bitmap  create success ");
                try {
                    if (!toSave.exists()) {
                        Log.e(tag, "file create success ");
                        toSave.createNewFile();
                    }
                    fos = new FileOutputStream(toSave);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    Log.e(tag, "file save success ");
                    if (success != null) {
                        success.invoke(toSave.getAbsoluteFile());
                    }
                } catch (IOException e) {
                    Log.e(tag, e.toString());
                    e.printStackTrace();
                    success.invoke();
                }
            } else {
                Log.e(tag, "bitmap is null ");
            }
        } catch (Exception e) {
            Log.e(tag, "bitmap  create fail " + e.getMessage());
            e.printStackTrace();
            success.invoke();
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            if (image != null) {
                image.close();
            }

            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors the default display at screen size and density into the ImageReader's Surface. On
     * failure mediaProjection is cleared, so the next startRecording asks for a new projection.
     */
    private void createVirtualDisplay() {
        try {
            virtualDisplay = mediaProjection.createVirtualDisplay("MainActivity", DensityUtil.getScreenWidth(activity), DensityUtil.getScreenHeight(activity),
                    DensityUtil.getScreenDensity(activity), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            Log.e(tag, "virtualDisplay");
        } catch (Exception e) {
            Log.e(tag, "virtualDisplay" + e.getMessage());
            mediaProjection = null;
            e.printStackTrace();
        }
    }

    /**
     * Returns null once the permission request is launched, or an error message. The result
     * arrives in the activity's onActivityResult under requestCode.
     */
    public String sendScreenCaptureIntent(int requestCode) {
        Log.d(tag, "sendScreenCaptureIntent");
        if (projectionManager == null) {
            return "mProjectionManager is null";
        }
        try {
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : "mProjectionManager.createScreenCaptureIntent() error";
        }
        return null;
    }

    /**
     * Releases only the display; mediaProjection is kept for the next capture. Does nothing if no
     * display is held.
     */
    public void stopVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    /**
     * resultCode and data must come from the permission request started by
     * sendScreenCaptureIntent.
     */
    public void startRecording(final int resultCode,final Intent data, final File toSave, final Callback success) {
        synchronized (this) {
            try {
                Log.e(tag, "startRecording");
                // The 100, 800 and 1200 ms offsets are what put setup, capture and teardown in
                // order; capture relies on the display having produced a frame within about 700
                // ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaProjection == null) {
                            setUpMediaProjection(resultCode, data);
                        }
                        createVirtualDisplay();
                    }
                }, 100);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(tag, "start startCapture");
                        captureScreen(toSave, success);
                    }
                }, 800);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopVirtualDisplay();
                    }
                }, 1200);
            } catch (Exception e) {
                success.invoke();
                ToastUtil.showToast(activity, "截屏失败");
                setUpMediaProjection(resultCode, data);
                Log.e(tag, "start error");
            }
        }
    }
}
