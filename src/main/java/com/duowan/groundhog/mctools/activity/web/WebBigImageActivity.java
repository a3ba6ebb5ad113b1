/*
 * Shows a full-screen, swipeable gallery of the images passed in the launching intent, with
 * overlay bars for going back, sharing, saving and opening comments. onCreate reads the image
 * list, start position and object id from the intent, wires one click listener to the overlay
 * views and gives the list to a ViewPager. The pager's adapter builds a zoomable view for static
 * images and an animated view for GIFs. The page-change listener keeps currentPosition and the
 * caption in step with the visible page, and the share and save actions read that position. Each
 * resume fetches the object's comment count into the comment label.
 */
package com.duowan.groundhog.mctools.activity.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.ZoomImageView;
import com.selbezo.app.widget.gifsupport.GifImageView;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.JsToJavaResponse.ImageItem;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebBigImageActivity extends Activity {
	/**
	 * Set to this in onCreate so the anonymous listeners, callbacks and background tasks can reach
	 * the activity.
	 */
	private WebBigImageActivity activity;
	private boolean controlsVisible = true;
	private ImageView backView, shareView, downloadView;
	private View topView, bottomView;
	private ProgressBar progressBar;
	private TextView indicatorView;
	/**
	 * currentPosition is the 0-based index of the visible page; the screen size is passed to zoom
	 * views once their image loads.
	 */
	private int currentPosition, screenWidth, screenHeight;
	private List<ImageItem> images;
	/**
	 * Holds every GIF view the adapter currently has attached, so onDestroy can stop the
	 * animations that are still running.
	 */
	private ArrayList<ImageView> gifViews = new ArrayList<ImageView>();
	private String objectId;
	private int imageCount;
	private TextView commentTextView;

	/**
	 * Builds the caption as four spans: a large index, a small "/count", a description and a title
	 * line. For example, index "3", imageCount 10 and alt "Caption\nTitle" give "3" at 24dp, "/10"
	 * at 12dp, "     Caption" at 15dp and "\nTitle" at 13dp.
	 */
	private SpannableStringBuilder buildIndicatorText(String indexText, String indicatorText) {
		SpannableStringBuilder builder = new SpannableStringBuilder();

		SpannableString indexSpan = new SpannableString(indexText);
		indexSpan.setSpan(new AbsoluteSizeSpan(24, true), 0, indexSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		indexSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#5fffffff")), 0, indexSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		SpannableString countSpan = new SpannableString("/" + imageCount);
		countSpan.setSpan(new AbsoluteSizeSpan(12, true), 0, countSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		countSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#5fffffff")), 0, countSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// With no newline in the alt text, the whole text becomes the description and the title
		// line is just two spaces. A trailing newline, as in "abc\n", splits to one part, so the
		// title also stays two spaces.
		String textTitle = "  ";
		String textDescrtion = indicatorText;
		if (indicatorText.contains("\n")) {
			String[] spits = indicatorText.split("\n");
			textDescrtion = spits[0];
			if (spits.length > 1)
				textTitle = spits[1];
		}

		SpannableString descriptionSpan = new SpannableString("     " + textDescrtion);
		descriptionSpan.setSpan(new AbsoluteSizeSpan(15, true), 0, descriptionSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		descriptionSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ccffffff")), 0, descriptionSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		SpannableString titleSpan = new SpannableString("\n" + textTitle);
		titleSpan.setSpan(new AbsoluteSizeSpan(13, true), 0, titleSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		titleSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ccffffff")), 0, titleSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		builder.append(indexSpan).append(countSpan).append(descriptionSpan).append(titleSpan);
		return builder;
	}

	/**
	 * controlsVisible records which state the bars are in, so each tap reverses the previous one.
	 */
	private void toggleControls() {
		if (controlsVisible) {
			ViewAnimator.slideOut(bottomView, 0);
			ViewAnimator.slideOut(topView, 3);
			controlsVisible = false;
		} else {
			ViewAnimator.slideIn(bottomView, 3);
			ViewAnimator.slideIn(topView, 0);
			controlsVisible = true;
		}
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Positions are 0-based, so the index shown to the user is position + 1.
			indicatorView.setText(buildIndicatorText((position + 1) + "", images.get(position).getAlt()));
			currentPosition = position;
		}
	};

	@Override
	protected void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.web_big_image_activity);

		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		screenWidth = m.widthPixels;
		screenHeight = m.heightPixels;

		activity = this;
		objectId = getIntent().getStringExtra("objectId");
		// The cast is unchecked. images is assumed non-null here because its size is read right
		// below.
		images = (List<ImageItem>) getIntent().getSerializableExtra("images");
		currentPosition = getIntent().getIntExtra("position", 0);
		// A positive "position" extra is treated as 1-based, so positions 1 and 0 both open the
		// first image.
		if (currentPosition > 0)
			currentPosition = currentPosition - 1;

		imageCount = images.size();
		progressBar = (ProgressBar) findViewById(R.id.progress);
		commentTextView = (TextView) findViewById(R.id.comment_text);
		backView = (ImageView) findViewById(R.id.back);
		downloadView = (ImageView) findViewById(R.id.download_iv);
		shareView = (ImageView) findViewById(R.id.share_iv);
		commentTextView.setOnClickListener(clickListener);
		backView.setOnClickListener(clickListener);
		downloadView.setOnClickListener(clickListener);
		shareView.setOnClickListener(clickListener);
		topView = findViewById(R.id.top_view);
		bottomView = findViewById(R.id.bottom_view);
		indicatorView = (TextView) findViewById(R.id.indicator_tv);
		indicatorView.setMovementMethod(ScrollingMovementMethod.getInstance());
		ViewPager viewPager = (ViewPager) findViewById(R.id.images_pager);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(pageChangeListener);
		// Moving the pager to another page fires onPageSelected, which fills the caption. Staying
		// on the initial page 0 is not a change, so the listener is called by hand below.
		viewPager.setCurrentItem(currentPosition);
		if (currentPosition == 0)
			pageChangeListener.onPageSelected(currentPosition);
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (ImageView view : gifViews) {
			((GifImageView) view).stopAnimation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The count is only requested for a non-blank object id. Because it runs on every resume,
		// the count is fetched again when the user returns from the comment page.
		if (null != objectId && !"".equals(objectId.trim())) {
			loadCommentCount(objectId);
		}
	}

	// 获取评论和点赞数
	private void loadCommentCount(String objId) {
		Map<String, String> headMap = ((MyApplication) activity.getApplicationContext()).getHeadMap();
		String source = ((MyApplication) activity.getApplicationContext()).getToken();
		long uid = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
		// The string "2" is passed to the API as it stands.
		ApiClient.getInstance().getCommentLikeNum(headMap, source, uid, objId, "2", new ApiCallback2<CommentLikeNumResult>() {
			@Override
			public void onError(int errorCode, String msg) {
				ToastUtil.showToast(activity, msg);
			}

			@Override
			public void onSuccess(CommentLikeNumResult commentCount) {
				// Shows the comment count followed by a localized suffix. The label is made
				// visible here only after a successful reply.
				String count = commentCount.getComment() + activity.getResources().getString(R.string.comment_count_number);
				commentTextView.setText(count);
				commentTextView.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean isCanceled() {
				// Reports the request as cancelled once the activity is finishing.
				return activity.isFinishing();
			}
		});
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				activity.finish();
				break;
			case R.id.share_iv:// 分享图片
				shareImage();
				break;
			case R.id.download_iv:// 保存图片
				// Network and file work runs on the executor because Android rejects network calls
				// on the main thread. currentPosition is read when the button is tapped, not when
				// the task runs.
				final int position = currentPosition;
				Engine.getInstance().getExecutor().execute(new Runnable() {
					public void run() {
						// File.mkdir creates only one level, so Pictures is made first and then
						// Pictures/mctools inside it.
						File picturesDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
						if (!picturesDir.exists()) {
							picturesDir.mkdir();
						}
						String dirPath = new StringBuilder().append(Environment.getExternalStorageDirectory()).append(File.separator).append("Pictures").append(File.separator).append("mctools").append(File.separator).toString();
						File dir = new File(dirPath);
						if (!dir.exists()) {
							dir.mkdir();
						}

						String storePath = dirPath;
						String imageUrl = images.get(position).getSrc();
						// The file name is the part of the URL after the last slash, so
						// ".../a/b.jpg" is saved as "b.jpg" and overwrites any earlier file of
						// that name.
						File file = new File(storePath, imageUrl.substring(imageUrl.lastIndexOf("/") + 1));

						FileOutputStream fos = null;
						BufferedInputStream bis = null;
						boolean saved = false;
						try {
							fos = new FileOutputStream(file);
							byte[] buffer = new byte[1024];
							int len = 0;
							bis = new BufferedInputStream(new URL(imageUrl).openStream(), 1024);
							while ((len = bis.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
							}
							bis.close();
							fos.close();
							saved = true;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// These calls close the streams when an exception skips the explicit
							// closes above; a stream that was never opened is still null and is
							// skipped.
							closeQuietly(bis);
							closeQuietly(fos);
						}
						// On any failure the partly written file is removed and no toast is shown.
						if (!saved) {
							file.delete();
							return;
						}
						String file_path = file.getAbsolutePath();
						// Asks the media scanner to index the new file so gallery apps can see it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file_path)));

						// The toast must be shown on the UI thread because this code runs on the
						// executor.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(activity, activity.getResources().getString(R.string.toast_save_image_success));
							}
						});

					}
				});
				break;
			case R.id.comment_text:
				openCommentPage(false);
				break;
			}
		}
	};

	class ImagePagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			// Stopping the animation and dropping the view from gifViews keeps onDestroy from
			// touching views the pager has already let go.
			if (object instanceof GifImageView) {
				gifViews.remove(object);
				((GifImageView) object).stopAnimation();
			}
			((ViewPager) container).removeView((ImageView) object);
		}

		@Override
		public int getCount() {
			return images == null ? 0 : images.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Images are picked by file extension: a src ending in ".gif" gets an animated view,
			// and anything else gets a zoomable view.
			final String src = images.get(position).getSrc();
			ImageView img;
			if (src.endsWith(".gif")) {
				img = new GifImageView(activity);
				gifViews.add(img);

				final ImageView view = img;
				// The whole GIF is downloaded into memory off the UI thread, then handed to the
				// view on the UI thread.
				Engine.getInstance().getExecutor().execute(new Runnable() {
					public void run() {
						try {
							final ByteArrayOutputStream baos = new ByteArrayOutputStream();
							InputStream is = new BufferedInputStream(new URL(src).openStream(), 1024);
							BufferedOutputStream os = new BufferedOutputStream(baos, 1024);
							try {
								copyStream(is, os);
							} finally {
								is.close();
							}
							// The buffered stream may still hold up to 1024 bytes, so it is
							// flushed before the byte array is taken.
							os.flush();
							final byte[] bytes = baos.toByteArray();
							activity.runOnUiThread(new Runnable() {
								public void run() {
									try {
										((GifImageView) view).setBytes(bytes);
										((GifImageView) view).startAnimation();
										progressBar.setVisibility(View.GONE);
									} catch (Exception ex) {
										Log.e("WebBigImageActivity", ex.toString());
									}
								}
							});
						} catch (IOException ex) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									progressBar.setVisibility(View.GONE);
								}
							});
							Log.e("WebBigImageActivity", ex.toString());
						}
					}
				});
			} else {
				img = new ZoomImageView(activity);
				img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				final ZoomImageView view = (ZoomImageView) img;
				((ZoomImageView) img).setOnClickListenerNative(new ZoomImageView.OnImageClickListener() {
					@Override
					public void onClick() {
						toggleControls();
					}
				});

				progressBar.setVisibility(View.VISIBLE);
				ImageLoader.load(activity, src, img, new ImageLoader.ImageLoadCallback() {
					@Override
					public void onSuccess() {
						progressBar.setVisibility(View.GONE);
						// The view size is given only after the bitmap has arrived.
						view.setViewSize(screenWidth, screenHeight);
					}

					@Override
					public void onError() {
						progressBar.setVisibility(View.GONE);
					}
				});
			}

			((ViewPager) container).addView(img, 0);
			// The view itself serves as the page key, which is why isViewFromObject compares it by
			// identity.
			return img;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * 打开评论页面
	 * 
	 * @param request 是否需要焦点，true为需要
	 */
	private void openCommentPage(boolean request) {
		// Opens the comments of this article: resourceType 1, the objectId and the focus flag.
		Intent intent = new Intent(activity, CommentActivity.class);
		intent.putExtra("resourceType", 1);
		intent.putExtra("objectId", objectId);
		intent.putExtra("focus", request);
		activity.startActivity(intent);
	}

	/**
	 * 分享图片
	 */
	private void shareImage() {
		// Shares whichever image is on screen: its src becomes both the target and the image URL,
		// and its alt text becomes the content.
		ShareEntity se = new ShareEntity();
		se.setTitle(getResources().getString(R.string.public_mctools_image_share));
		se.setTagUrl(images.get(currentPosition).getSrc());
		se.setImgUrl(images.get(currentPosition).getSrc());
		se.setContent(images.get(currentPosition).getAlt());

		Intent intent = new Intent(activity, SharePlaformActivity.class);
		intent.putExtra("ShareEntity", se);
		startActivity(intent);
	}

	/**
	 * Used from finally blocks, where a stream may be null if opening failed; a close error is
	 * only printed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. It neither flushes nor closes either
	 * stream, so those steps are left to the caller.
	 */
	private static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
}
