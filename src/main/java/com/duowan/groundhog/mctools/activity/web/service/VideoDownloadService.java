/*
 * Runs video downloads one at a time inside a bound service and stores each item's status and
 * progress through the DAO, using the status codes in the class comment. onStartCommand picks a
 * storage volume, checks free space, creates or reuses a record looked up by vid, and then calls
 * startDownload. startDownload launches a FileDownloadTask when none is running; otherwise it
 * queues the item as waiting. The task callbacks onProgress and onFinished update the record, the
 * notification and a UI broadcast. onFinished and pauseDownload start the next waiting item from
 * pendingItems.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.persistence.VideoDownLoadItem;
import com.selbezo.persistence.VideoDownloadDao;
import com.selbezo.util.AppPreferences;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 下载状态: 1 完成, 2 暂停, 3 等待, 4 下载中
public class VideoDownloadService extends Service implements FileDownloadTask.DownloadListener2 {
	private Context context;
	private final IBinder binder = new LocalBinder();
	/**
	 * Running tasks keyed by URL; startDownload only adds one when the map is empty, so it holds
	 * at most one entry and its size serves as the busy flag.
	 */
	public HashMap<String, FileDownloadTask> downloadTasks = new HashMap<String, FileDownloadTask>();
	private VideoDownloadNotifier notifier;
	private VideoDownloadDao dao;
	/**
	 * Queue of waiting items (status 3); index 0 is the one started next.
	 */
	private List<VideoDownLoadItem> pendingItems = new ArrayList<VideoDownLoadItem>();

	public class LocalBinder extends Binder {
		VideoDownloadService getService() {
			return VideoDownloadService.this;
		}
	}

	private String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");

		// Converts bytes to megabytes with two decimals, e.g. 5,242,880 bytes gives "5.00".
		return df.format((float) size / (1024 * 1024)) + "";
	}

	private void loadPendingItems() {

		// Reloads from the DAO only when the queue is empty, so items already queued in memory are
		// not added twice; waiting items keep the DAO's creation-time order.
		if (pendingItems.size() == 0) {
			// 初始化实例
			dao = new VideoDownloadDao(context);

			List<VideoDownLoadItem> items = dao.listByCreateTime();

			for (VideoDownLoadItem item : items) {
				if (item.getStatus() == 3) {
					pendingItems.add(item);
				}
			}
		}
	}

	private void startDownload(VideoDownLoadItem item) {
		final String url = item.getUrl();
		// The Wi-Fi check comes first, so without Wi-Fi the item is neither started nor queued and
		// its stored status is left unchanged.
		if (!NetToolUtil.isWifiConnected(context)) { // 非wifi下不下载
			ToastUtil.showTip(context, context.getResources().getString(R.string.no_wifi));
			return;
		}
		if (downloadTasks.containsKey(url)) {
			// 已经添加过了
			return;
		}
		// While a task is running, the item is queued as waiting instead; contains() keeps it from
		// appearing in the queue twice.
		if (downloadTasks.size() >= 1) {
			if (!pendingItems.contains(item)) {
				pendingItems.add(item);
			}
			setItemStatus(item, 3);
			sendUpdateBroadcast(url, -1, 3);
			if (null != notifier) {
				notifier.showWaitingNotification(url, item.getName(), 0);
			}
		} else {
			setItemStatus(item, 4);
			notifier.showStartNotification(url, item.getName(), 0);
			// The task writes to the item's address and reports back to this service through
			// onProgress and onFinished.
			FileDownloadTask task = new FileDownloadTask(this, item.getAddress(), url, item.getSize(), this);
			downloadTasks.put(url, task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			sendUpdateBroadcast(url, -1, 4);
		}
	}

	private void setItemStatus(VideoDownLoadItem item, int status) {
		if (null != item) {
			item.setStatus(status);
			dao.save(item);
		}
	}

	/**
	 * A negative percent or a non-positive status leaves that extra out, so receivers can tell a
	 * status-only update (percent -1) from a progress-only one (status -1).
	 */
	private void sendUpdateBroadcast(String url, int percent, int status) {
		Intent intent = new Intent("duowan_video_download_update_ui");
		if (percent >= 0) {
			intent.putExtra("percent", percent);
		}
		intent.putExtra("url", url);
		if (status > 0) {
			intent.putExtra("status", status);
		}
		context.sendBroadcast(intent);
	}

	@Override
	public void onProgress(int progress, String url) {
		VideoDownLoadItem item = dao.findByUrl(url);
		if (null != item) {
			item.setProgress(progress);
			dao.save(item);
			if (null != notifier) {
				// Estimates the downloaded bytes from the percentage, e.g. a 209,715,200-byte item
				// at 25% shows "50.00 / 25%".
				long size = item.getSize() * progress / 100;
				notifier.updateProgressNotification(url, progress, formatSize(size) + " / " + progress + "%");
			}
		}
		sendUpdateBroadcast(url, progress, -1);
	}

	public void startDownloadByUrl(String url) {
		this.loadPendingItems();
		VideoDownLoadItem item = dao.findByUrl(url);
		startDownload(item);
	}

	public void pauseDownload(String url, boolean removeOne) {
		// 取消任务
		FileDownloadTask task = downloadTasks.remove(url);
		if (null != task) {
			task.cancel();
		}
		VideoDownLoadItem item = dao.findByUrl(url);
		if (null != item) {
			item.setStatus(2);
			dao.save(item);
			if (null != notifier) {
				notifier.showPausedNotification(url, 0);
			}
		}
		// removeOne (passed by deleteDownload) only drops this URL from the waiting queue;
		// otherwise the head of the queue is started in the freed slot.
		if (pendingItems.size() > 0) {
			if (removeOne) {
				for (VideoDownLoadItem mItem : pendingItems) {
					if (mItem.getUrl().equals(url)) {
						pendingItems.remove(mItem);
						break;
					}
				}
			} else {
				item = pendingItems.remove(0);
				startDownload(item);
			}
		}
	}

	@Override
	public void onFinished(final int progress, String url) {
		// Called when a task ends. Progress 100 marks the item complete (status 1); anything lower
		// is stored as paused (status 2) with its progress kept.
		downloadTasks.remove(url);
		VideoDownLoadItem item = dao.findByUrl(url);
		if (null != item) {
			item.setProgress(progress);
			if (progress == 100) {
				sendUpdateBroadcast(url, progress, 1);
				item.setStatus(1);
				if (null != notifier) {
					notifier.showCompleteNotification(url);
				}
			} else {
				sendUpdateBroadcast(url, progress,
						2);
				item.setStatus(2);
				if (null != notifier) {
					notifier.showPausedNotification(url, progress);
				}
			}
			dao.save(item);
		}
		// The slot is free again, so the next waiting item is started.
		if (pendingItems.size() > 0) {
			item = pendingItems.remove(0);
			startDownload(item);
		}
	}

	/**
	 * Pausing first cancels the task and removes the URL from the waiting queue; then the
	 * notification and the file at the item's address are removed, but the DAO record is not
	 * deleted here.
	 */
	public void deleteDownload(String url) {
		pauseDownload(url, true);
		if (notifier != null) {
			notifier.cancelNotification(url);
		}
		VideoDownLoadItem item = dao.findByUrl(url);
		if (item != null) {
			File file = new File(item.getAddress());
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		// 初始化实例
		dao = new VideoDownloadDao(context);
		notifier = new VideoDownloadNotifier(context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent returns 0 without touching any state.
		if (intent == null) {
			return 0;
		}
		String title = intent.getStringExtra("title");
		String url = intent.getStringExtra("uri");
		String imageUrl = intent.getStringExtra("image");// 图片
		long size = intent.getLongExtra("size", 0);
		String vid = intent.getStringExtra("");
		int type = intent.getIntExtra("definition", 0);
		if (null != url) {
			// A URL whose task is already running is ignored.
			if (downloadTasks.containsKey(url)) {
				return super.onStartCommand(intent, flags, startId);
			}

			StorageUtils.StorageVolume volume = null;
			// Uses a writable volume when the SD-card preference is set, and falls back to the
			// primary volume when there is none.
			if (AppPreferences.VideoDefinitionPrefs.isVideoStoreSd(this, true)) {
				volume = StorageUtils.getWritableVolume(this.context);
			}

			if (volume == null) {
				volume = StorageUtils.getPrimaryVolume(this.context);
			}
			if (volume != null) {
				// Refuses when free space is not greater than the declared size; with size 0 this
				// only fails on a volume with 0 bytes free.
				if (volume.getAvailableBytes() <= size) {
					String message;
					if (volume.isRemovable()) {
						message = getResources().getString(R.string.video_download_sdcard_no_space);
					} else {
						message = getResources().getString(R.string.video_download_phone_no_space);
					}
					ToastUtil.showTip(this.context, message);
					return super.onStartCommand(intent, flags, startId);
				}
				String videoDir;
				// Removable volumes use the app's folder under Android/data on that volume;
				// otherwise videos go into a "videos" sibling of the external cache dir (emulated)
				// or of the internal files dir.
				if (volume.isRemovable()) {
					videoDir = volume.getPath() + "/Android/data/" + this.context.getPackageName() + "/videos";
				} else {
					File filesDir;
					if (volume.isEmulated()) {
						filesDir = this.context.getExternalCacheDir();
					} else {
						filesDir = this.context.getFilesDir();
					}
					videoDir = filesDir.getParent() + "/videos";
				}
                // Existing records are looked up by vid, not by URL.
                VideoDownLoadItem item = dao.findByVid(vid);
			    if (item == null) {
	                item = new VideoDownLoadItem();
	                item.setUrl(url);
	                item.setVid(vid);
	                item.setSize(size);
			        item.setName(title);
			        item.setImageUrl(imageUrl);
			        item.setStatus(2);
	                item.setCreateTime(System.currentTimeMillis());
	                item.definitionType = type;

					File parentFile = new File(videoDir);
					if (!parentFile.exists()) {
						if(!parentFile.mkdirs()) {
							ToastUtil.showTip(this.context, "不能创建目录,下载失败");
							return super.onStartCommand(intent, flags, startId);
						}
					}

					// The file name is the URL's last path segment, e.g. ".../a/b/clip.mp4"
					// becomes "<videoDir>/clip.mp4".
					item.setAddress(parentFile.getAbsolutePath() + "/" + url.substring(url.lastIndexOf("/") + 1));
	                dao.save(item);
	                startDownload(item);
	                String currentDefinition = AppPreferences.VideoDefinitionPrefs.getDownloadDefinition(this, "");
	                final String countDefinitionName = VideoTypeUtils.getQualityName(type);
	                // An empty quality name for this type, or one equal to the preferred download
	                // definition, gets the plain "added" message; otherwise the user is told which
	                // definition is being downloaded instead.
	                if (StringUtils.isEmpty(countDefinitionName) || currentDefinition.equals(countDefinitionName)) {
	                    ToastUtil.showTip(this.context, getResources().getString(R.string.video_download_add_has));
	                } else {
	                    // 当前视频没有该清晰度
	                    final String message = String.format("当前视频没有%s，为您下载%s视频", currentDefinition, countDefinitionName);
	                    ToastUtil.showTip(this.context, message);
	                }
	            } else if (item.getProgress() != 100) {
	                item.setCreateTime(System.currentTimeMillis());
	                startDownload(item);
	                ToastUtil.showTip(this.context, getResources().getString(R.string.video_download_exist));
	            } else {
	                ToastUtil.showTip(this.context, getResources().getString(R.string.video_download_has_download));
	            }
			}

		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
