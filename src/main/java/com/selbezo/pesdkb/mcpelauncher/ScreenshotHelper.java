/*
 * Captures the current OpenGL viewport, or takes a given bitmap, and finishes the work on a new
 * background thread. That thread flips the pixels and either hands the bitmap back, or stamps a
 * watermark, compresses to JPEG and writes a file. The watermark comes from the static mRes and
 * res_id, which the writer thread reads, so setWaterMarkFileRes must be called before a capture to
 * take effect. Results go to LauncherEventDispatcher.screenShotSucceed on the launcher activity's
 * UI thread. takeScreenshot reads GL state, so it must be called on the thread that owns the GL
 * context.
 */
package com.selbezo.pesdkb.mcpelauncher;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.os.Environment;
import android.widget.Toast;

import com.selbezo.pesdk.launcher.LauncherEventDispatcher;
import com.selbezo.pesdk.launcher.LauncherManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *
 * 截图
 */
public class ScreenshotHelper {
	private static int res_id;
	private static Resources mRes = null;

	/**
	 * Static and shared, so it affects every later capture; while mRes stays null no watermark is
	 * drawn.
	 */
	public static void setWaterMarkFileRes(Resources res, int resId) {
		mRes = res;
		res_id = resId;
	}

	// take a screenshot with the current OpenGL state, and request
	// saving it
	@SuppressWarnings("deprecation")
	public static void takeScreenshot(final String fileName, boolean isGetBitmap) {
		// Filled with the viewport's x, y, width and height.
		final int[] screenDim = new int[4];
		GLES10.glGetIntegerv(GLES11.GL_VIEWPORT, screenDim, 0);

		// Four bytes per RGBA pixel, e.g. 1920x1080 needs 8,294,400 bytes; pixels are read here
		// synchronously and only the copy goes to the writer thread.
		final ByteBuffer buf = ByteBuffer.allocateDirect(screenDim[2] * screenDim[3] * 4);
		GLES10.glReadPixels(screenDim[0], screenDim[1], screenDim[2], screenDim[3], GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buf);
		Thread thread = new Thread(new ScreenshotWriter(screenDim, buf, fileName, isGetBitmap));
		thread.start();
	}

	/**
	 * A null bitmap is dropped with no callback.
	 */
	public static void saveScreenShortBitmap(Bitmap bmp, final String fileName) {
		if (bmp != null) {
			Thread thread = new Thread(new ScreenshotWriter(bmp, fileName));
			thread.start();
		}
	}

	private static final class ScreenshotWriter implements Runnable {
		private int[] screenDim;
		private String fileName;
		private ByteBuffer buf;
		private Bitmap bmp;
		private boolean isGetBitmap;
		/**
		 * Set by createOutputFile; true when the file goes into the default pictures folder, which
		 * decides the callback form.
		 */
		private boolean isScreenshot;

		public ScreenshotWriter(int[] screenDim, ByteBuffer buf, String fileName, boolean isGetBitmap) {
			this.screenDim = screenDim;
			this.buf = buf;
			this.fileName = fileName;
			this.isGetBitmap = isGetBitmap;
		}

		public ScreenshotWriter(Bitmap bmp, String fileName) {
			this.bmp = bmp;
			this.fileName = fileName;
		}

		@Override
		public void run() {
			if (bmp == null) {
				final int width = screenDim[2];
				final int height = screenDim[3];
				// An empty viewport ends the thread with no callback at all.
				if (width < 1 || height < 1) {
					return;
				}
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				((Buffer) buf).rewind();

				// temp holds row y in its first half and row height-y-1 in its second, then writes
				// them back swapped; for height 5, rows 0 and 4, then 1 and 3, are swapped, and
				// row 2 stays.
				byte[] temp = new byte[width * 4 * 2];
				int pixelStride = width * 4;
				// swap rows top to bottom, since OpenGL's origin is the
				// bottom-left corner
				for (int y = 0; y < (height / 2); y++) {
					((Buffer) buf).position(y * pixelStride);
					buf.get(temp, 0, pixelStride);
					((Buffer) buf).position((height - y - 1) * pixelStride);
					buf.get(temp, pixelStride, pixelStride);
					((Buffer) buf).position((height - y - 1) * pixelStride);
					buf.put(temp, 0, pixelStride);
					((Buffer) buf).position(y * pixelStride);
					buf.put(temp, pixelStride, pixelStride);
				}
				((Buffer) buf).rewind();
				// copyPixelsFromBuffer reads from the buffer position, hence the rewind just
				// before.
				bmp.copyPixelsFromBuffer(buf);

				// The raw, unwatermarked bitmap goes to the callback, no file is written and bmp
				// is not recycled.
				if (isGetBitmap) {
					buf = null;
					if (bmp != null) {
						runCallBack(null, bmp, fileName);
					}
					return;
				}
			}
			if (bmp == null) {
				runCallBack(null, null, fileName);
				return;
			}
			buf = null;

			FileOutputStream fos = null;
			ByteArrayOutputStream baos = null;
			Bitmap bit = null;
			boolean isNew = false;
			boolean saved = false;
			Bitmap newBitmap = null;
			// Without resources the original bitmap is saved unchanged.
			if (mRes != null) {
				newBitmap = mixImage(bmp);
			}
			if (newBitmap != null) {
				bit = newBitmap;
				isNew = true;
			} else {
				bit = bmp;
			}
			// Also sets isScreenshot, which chooses the callback below.
			File file = createOutputFile(fileName);

			try {
				baos = new ByteArrayOutputStream();
				bit.compress(Bitmap.CompressFormat.JPEG, 95, baos);
				// Quality drops by 5 while the data is 359,424 bytes (351 KB) or more; after
				// quality 5 the loop breaks at 0, so quality-5 data is kept.
				int options = 95;
				while (baos.toByteArray().length / 1024 > 350) // 循环判断如果压缩后图片是否大于350kb,大于继续压缩
				{
					options -= 5;// 每次都减少5
					if (options <= 0)
						break;
					baos.reset();// 重置baos即清空baos
					bit.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
				}
				fos = new FileOutputStream(file);
				fos.write(baos.toByteArray());
				// Only reached after a full write; an IOException or OutOfMemoryError leaves it
				// false and no callback is sent.
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
			// Also recycles a bitmap given to saveScreenShortBitmap, so the caller must not use it
			// afterwards.
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
				bmp = null;
			}
			// When isNew, bit is newBitmap, so the next block finds it already recycled.
			if (isNew && !bit.isRecycled()) {
				bit.recycle();
				bit = null;
			}
			if (newBitmap != null && !newBitmap.isRecycled()) {
				newBitmap.recycle();
				newBitmap = null;
			}
			if (!saved) {
				return;
			}
			// Both forms pass a null bitmap; only the default-folder form shows a toast and starts
			// a media scan.
			if (isScreenshot) {
				runCallBack(file, null, null);
			}
			else {
				runCallBack(null, null, fileName);
			}
		}

		@SuppressWarnings("deprecation")
		private Bitmap mixImage(Bitmap bitmap) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode reads only the logo's dimensions.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mRes, res_id, options);
			int logo_width = options.outWidth;
			int logo_height = options.outHeight;
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			// Shrinks the logo to at most half the screenshot in each axis, keeping its ratio; an
			// 800x200 logo on a 1280-wide shot becomes 640x160.
			if (logo_width > bw / 2) {
				logo_height = logo_height * (bw / 2) / logo_width;
				logo_width = (bw / 2);
			}
			if (logo_height > bh / 2) {
				logo_width = logo_width * (bh / 2) / logo_height;
				logo_height = (bh / 2);
			}
			options.inJustDecodeBounds = false;
			options.outWidth = logo_width;
			options.outHeight = logo_height;
			Bitmap logo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mRes, res_id, null), logo_width, logo_height, true);

			// A mutable copy lets the canvas draw without touching the input bitmap.
			Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(newBitmap);
			Paint paint = new Paint();
			int margin_right;
			int margin_bottom;
			// Margins scale with width: 24 px from 1920, 18 px from 1024, otherwise 14 px.
			if (bw >= 1920) {
				margin_right = 24;
				margin_bottom = 24;
			} else {
				if (bw < 1920 && bw >= 1024) {
					margin_right = 18;
					margin_bottom = 18;
				}
				else {
					margin_right = 14;
					margin_bottom = 14;
				}
			}
			// Alpha 180 of 255 draws the logo partly transparent in the bottom-right corner.
			paint.setAlpha(180);
			canvas.drawBitmap(logo, Math.abs(bw - logo.getWidth() - margin_right), Math.abs(bh - logo.getHeight() - margin_bottom), paint);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			logo.recycle();
			logo = null;
			return newBitmap;
		}

		private File createOutputFile(String fileName) {
			File retFile;
			// A name under the external storage root is used as a full path; any other name, null
			// included, becomes a base name in Pictures.
			if ((fileName != null) && (fileName.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))) {
				isScreenshot = false;
				retFile = new File(fileName);
			} else {
				isScreenshot = true;
				File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// Region 1 picks the "mctools" subfolder, any other region "mcpemaster".
				if (1 == LauncherManager.getInstance().getConfig().region) {
					picturesFolder = new File(picturesFolder, "mctools");
				}
				else {
					picturesFolder = new File(picturesFolder, "mcpemaster");
				}
				picturesFolder.mkdirs();
				// The timestamp has minute resolution, so same-minute captures collide; since num
				// is raised before use, the first alternative ends in "_2".
				String timeString = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date());
				retFile = new File(picturesFolder, fileName + "-" + timeString + ".jpg");
				int num = 1;
				while (retFile.exists()) {
					// the file already exists, generate a different filename
					num++;
					retFile = new File(picturesFolder, fileName + "-" + timeString + "_" + (num) + ".jpg");
				}
			}
			return retFile;
		}

		private void runCallBack(final File file, final Bitmap bm, final String key) {
			screenshotCallback(file, bm, key);
		}

		private void screenshotCallback(final File file, final Bitmap bm, final String key) {
			// With no activity the result is dropped silently.
			final Activity mcActivity = LauncherManager.getInstance().getLauncherRuntime().getMcActivity();
			if (mcActivity != null) {
				mcActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LauncherEventDispatcher.getInstance().screenShotSucceed(bm, key);
						if (file != null) {
							Toast.makeText(mcActivity, "截图成功，请打开手机相册查看。", Toast.LENGTH_LONG).show();
							MediaScannerConnection.scanFile(mcActivity, new String[] { file.getAbsolutePath() }, new String[] { "image/jpeg" }, null);
						}
					}
				});
			}
		}
	}
}
