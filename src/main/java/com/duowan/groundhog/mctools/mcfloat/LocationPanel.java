package com.duowan.groundhog.mctools.mcfloat;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.screenrecorder.ScreenCapture;
import com.selbezo.app.util.GameUtils;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.persistence.PlayerLocation;
import com.selbezo.persistence.PlayerLocationDao;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtContextHelper;
import com.selbezo.pesdk.mcfloat.func.DtLocalStore;
import com.selbezo.pesdk.mcfloat.util.McFloatUtil;
import com.selbezo.pesdk.util.LauncherMcVersion;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.BitmapUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationPanel {
	public Map<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();
	private List<PlayerLocation> locations;

	private Context context;

	private View rootView;
	Handler handler = new Handler() {
	};
	private LocationAdapter adapter;
	private boolean editMode;
	private Button goLeftButton, goRightButton;
	private Map<Integer, String> selectedIds = new HashMap<Integer, String>(); // key->Id,Value->FileName
	public String rebirthKey = "currentRebirthKey";
	private ScreenCapture recorder;
	public Button rebirthButton, resetButton, dieButton;
	private PlayerLocationDao store;
	private EditText searchText;
	private String worldDir = null;
	private boolean imageHidden;
	private String screenshotName;
	private LauncherRuntime runtime;
	private FloatMainView2 callback;

	public LocationPanel(Context context, View rootView, FloatMainView2 callback) {
		this.context = context;
		this.rootView = rootView;
		this.callback = callback;
		runtime = LauncherManager.getInstance().getLauncherRuntime();
	}

	public void init() {
		store = new PlayerLocationDao(context);
		GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
		goLeftButton = (Button) rootView.findViewById(R.id.go_left_btn);
		goRightButton = (Button) rootView.findViewById(R.id.go_right_btn);
		searchText = (EditText) rootView.findViewById(R.id.search_text);
		rebirthButton = (Button) rootView.findViewById(R.id.set_rebirth_btn);
		resetButton = (Button) rootView.findViewById(R.id.reset_btn);
		dieButton = (Button) rootView.findViewById(R.id.die_btn);

		resetButton.setOnClickListener(clickListener);
		rebirthButton.setOnClickListener(clickListener);
		dieButton.setOnClickListener(clickListener);
		goLeftButton.setOnClickListener(clickListener);
		goRightButton.setOnClickListener(clickListener);

		// Inside this version range the reset button is hidden and its click handler removed.
		if (McInstallInfoUtil.isNewerThan_1_0_4_0() && McInstallInfoUtil.isOlderThanX(LauncherMcVersion.fromVersionString("1.0.5.13"))) {
			resetButton.setVisibility(View.INVISIBLE);
			resetButton.setOnClickListener(null);
		}

		if (McInstallInfoUtil.isNewerThan12()) {
			rootView.findViewById(R.id.rebirth).setVisibility(View.VISIBLE);
		}

		if (GameUtils.isAndroidSixOrNewer()) {
			recorder = new ScreenCapture((Activity) context);
		}

		// Every touch is consumed so it does not reach views beneath the panel.
		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		adapter = new LocationAdapter();
		gridView.setAdapter(adapter);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.go_left_btn: {
					if (!editMode) {
						// Adding is refused once the list already holds six or more entries,
						// before any screenshot or dialog is started.
						if (locations.size() >= 6) {
							ToastUtil.showMessage(context, context.getResources().getString(R.string.at_most) + context.getResources().getString(R.string.five_resume_point));
							return;
						}
						final long currentTimeMillis = System.currentTimeMillis();
						// The creation time doubles as the screenshot file name and the thumbnail
						// key, e.g. 12345 gives "12345.jpg" and key "12345".
						screenshotName = currentTimeMillis + "";
						// When a recorder exists, the capture permission result comes back through
						// onScreenshotResult, which builds the dialog itself. Otherwise the dialog
						// is shown right away.
						if (recorder != null) {
							recorder.sendScreenCaptureIntent(10011);
						} else {
							DialogHelper.showGoLocationDialog((Activity) context, context.getResources().getString(R.string.transfer) + (locations.size() + 1), null, screenshotName, callback, new Callback() {
								@Override
								public void invoke(Object... messages) {
									if (messages != null) {
										String fileName = messages[0].toString();
										addLocation(fileName, currentTimeMillis);
									}
								}
							});
						}
					} else {// 删除选择
						if (selectedIds.size() > 0) {
							Set<Integer> keys = selectedIds.keySet();
							// Each value is a creation time, which is also the screenshot name.
							// The .jpg file is tried before the .png one, the same order
							// loadThumbnails uses. A thumbnail is dropped only when its file was
							// found.
							for (Integer key : keys) {
								File file = new File(ResourceCache.getScreenshotDir(), selectedIds.get(key) + ".jpg");
								if (!file.exists()) {
									file = new File(ResourceCache.getScreenshotDir(), selectedIds.get(key) + ".png");
								}
								if (file.exists()) {
									file.delete();
									thumbnails.remove(selectedIds.get(key));
								}
							}
							store.deleteByIds(keys);
							selectedIds.clear();
							// The list is rebuilt from the store instead of being edited in place,
							// so it matches what the store kept after the delete.
							List<PlayerLocation> findByName = store.findByWorldName(worldDir);
							locations.clear();
							locations.addAll(findByName);
							adapter.notifyDataSetChanged();
						} else {
							ToastUtil.showMessage(context, "请选择要删除的传送点");
						}
					}

					break;
				}
				case R.id.go_right_btn: {
					if (!editMode) {
						// In edit mode the left button deletes the selected rows. Cancelling
						// clears the selection and restores the add button.
						editMode = true;
						goRightButton.setText("取消");
						goRightButton.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
						goLeftButton.setText("删除");
						goLeftButton.setBackgroundColor(context.getResources().getColor(R.color.red));
					} else {// setLocation
						editMode = false;
						goRightButton.setText("管理");
						selectedIds.clear();
						adapter.notifyDataSetChanged();
						goLeftButton.setText(context.getResources().getString(R.string.mcfloat_btn_set_location));
						goLeftButton.setBackgroundColor(context.getResources().getColor(R.color.float_btn_green));
					}
					break;
				}
				case R.id.reset_btn:
					if (runtime.isPlayerInvincible()) {
						ToastUtil.showToast(context.getApplicationContext(), R.string.mcfloat_invincible);
						return;
					}
					runtime.addPlayerEffect(7, 1000000, 5, true);
					break;
				case R.id.set_rebirth_btn:
					// The current position is stored under rebirthKey and also set as the respawn
					// point.
					saveLocation(rebirthKey);
					resetButton.setBackgroundColor(context.getResources().getColor(R.color.float_btn_green));
					ToastUtil.showToast(context.getApplicationContext(), R.string.mcfloat_save_rebirth_success);

					break;
				case R.id.die_btn:
					teleportTo(R.id.die_btn);
					break;
			}
		}
	};

	/**
	 * The stored value must be "x,y,z" with exactly three parts, or nothing happens. A toast is
	 * shown only for reset_btn when no position is stored.
	 */
	private void teleportTo(int btnId) {
		String key = "";
		String position = null;
		if (btnId == R.id.reset_btn) {
			key = rebirthKey;
			position = DtLocalStore.getKeyVar(worldDir, key);
		} else if (btnId == R.id.die_btn) {
			key = "DIE_POSITION";
			position = DtLocalStore.getKeyVar(worldDir, key);
		}

		if (!StringUtil.isBlank(position)) {
			String[] split = position.split(",");
			if (split == null || split.length != 3) {
				return;
			}
			float x = Float.valueOf(split[0]);
			float y = Float.valueOf(split[1]);
			float z = Float.valueOf(split[2]);
			runtime.setPlayerPos(x, y, z);
		} else {
			if (btnId == R.id.reset_btn) {
				ToastUtil.showToast(context.getApplicationContext(), R.string.mcfloat_position_no_set_new);
			}
		}
	}

	/**
	 * Only dieButton has a key, so any other button always turns grey.
	 */
	private void updateButtonColor(final Button button) {
		int color = R.color.float_btn_green;
		String key = null;
		if (button.equals(dieButton)) {
			key = "DIE_POSITION";
		}
		String position = null;
		if (key != null) {
			position = DtLocalStore.getKeyVar(worldDir, key);
		}

		if (StringUtil.isBlank(position)) {
			color = R.color.float_btn_grey;
		}
		button.setBackgroundColor(context.getResources().getColor(color));
	}

	/**
	 * Each coordinate is rounded half-up to two decimals, e.g. 10.456 becomes 10.46. The value
	 * goes through a float again afterwards. The write uses the current game world dir, while
	 * teleportTo reads with the cached worldDir. Any exception is swallowed, so nothing is stored
	 * then.
	 */
	private void saveLocation(String key) {
		try {
			float toX = runtime.getPlayerLoc(0);
			float toY = runtime.getPlayerLoc(1);
			float toZ = runtime.getPlayerLoc(2);

			BigDecimal decimalX = new BigDecimal(toX);
			BigDecimal decimalY = new BigDecimal(toY);
			BigDecimal decimalZ = new BigDecimal(toZ);

			decimalX = decimalX.setScale(2, BigDecimal.ROUND_HALF_UP);
			decimalY = decimalY.setScale(2, BigDecimal.ROUND_HALF_UP);
			decimalZ = decimalZ.setScale(2, BigDecimal.ROUND_HALF_UP);

			toX = decimalX.floatValue();
			toY = decimalY.floatValue();
			toZ = decimalZ.floatValue();

			String posStr = McFloatUtil.getLocationString(toX, toY, toZ);
			if (decimalX != null && decimalY != null && decimalZ != null) {
				DtLocalStore.setKeyVar(DtContextHelper.getGameWorldDir(), key, posStr);
			}
			if (key.equals(rebirthKey)) {
				runtime.setRespawnPos(toX, toY, toZ);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateGoTip() {
		if (locations == null || locations.size() == 0) {
			if (!editMode) {
				goRightButton.setBackgroundColor(context.getResources().getColor(R.color.float_btn_grey));
			}
			rootView.findViewById(R.id.go_tip).setVisibility(View.VISIBLE);
		} else {
			if (!editMode) {
				goRightButton.setBackgroundColor(context.getResources().getColor(R.color.float_btn_green));
			}
			rootView.findViewById(R.id.go_tip).setVisibility(View.GONE);
		}
	}

	/**
	 * 当前位置
	 */
	private String currentLocationString() {
		float toX = runtime.getPlayerLoc(0);
		float toY = runtime.getPlayerLoc(1);
		float toZ = runtime.getPlayerLoc(2);
		BigDecimal decimalX = new BigDecimal(toX);
		BigDecimal decimalY = new BigDecimal(toY);
		BigDecimal decimalZ = new BigDecimal(toZ);
		decimalX = decimalX.setScale(2, BigDecimal.ROUND_HALF_UP);
		decimalY = decimalY.setScale(2, BigDecimal.ROUND_HALF_UP);
		decimalZ = decimalZ.setScale(2, BigDecimal.ROUND_HALF_UP);

		toX = decimalX.floatValue();
		toY = decimalY.floatValue();
		toZ = decimalZ.floatValue();
		return McFloatUtil.getLocationString(toX, toY, toZ);
	}

	/**
	 * A result code of 0 or a null intent is treated as refused permission. Otherwise the game is
	 * paused, and after 200 ms the back key is sent and a new screenshotName is taken. The saved
	 * creation time is therefore the capture time, not the click time.
	 */
	public void onScreenshotResult(final int resultCode, final Intent data) { //截屏回调结果
		synchronized (LocationPanel.this) {
			if (resultCode==Activity.RESULT_CANCELED||data==null){
				ToastUtil.showToast(context.getApplicationContext(), R.string.mcfloat_no_screenreshort_permission);
				return;
			}
			try {
				callback.onPauseGame();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (recorder != null) {
									sendBackKey();
									screenshotName = "" + System.currentTimeMillis();

									File cacheFile = ResourceCache.getScreenshotDir();
									if (!cacheFile.exists()) {
										cacheFile.mkdirs();
									}

									final File screenFile = new File(cacheFile, screenshotName + ".jpg");

									recorder.startRecording(resultCode, data, screenFile, new Callback() {

										@Override
										public void invoke(Object... messages) {
											if (messages != null && messages.length == 1) {
												DialogHelper.showGoLocationEditDialog((Activity) context, context.getResources().getString(R.string.transfer) + (locations.size() + 1), screenFile, callback, new Callback() {

													@Override
													public void invoke(Object... messages) {
														if (messages != null) {
															String fileName = messages[0].toString();
															// This reads screenshotName when the dialog closes,
															// so a later capture that changes the field changes
															// the stored time.
															addLocation(fileName, Long.valueOf(screenshotName));
														}
													}
												});
											}
										}
									});
								}
							}
						});

					}
				}, 200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * A matching screenshot key opens the location dialog with that bitmap. The "reflash" key only
	 * refreshes the grid.
	 */
	public void onBitmapReady(Bitmap bitmap, String key) {
		if (bitmap != null && screenshotName != null && screenshotName.equals(key)) {
			DialogHelper.showGoLocationDialog((Activity) context, null, bitmap, null, callback, null);
		} else if (key != null && key.equals("reflash") && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	class LocationAdapter extends BaseAdapter {
		/**
		 * This holder is shared and overwritten by every getView call. The item click listener
		 * still works with it because a teleporting bind reads only the location and touches no
		 * views.
		 */
		private ViewHolder holder = null;

		class ViewHolder {

			ImageView iconView, checkedIcon;
			TextView nameView;

			/**
			 * With needTeleport true the player is moved and no view is changed. A location with
			 * fewer than three parts is ignored.
			 */
			public void bind(PlayerLocation pl, boolean needTeleport, int position) {
				if (null != pl) {
					if (needTeleport) {
						String[] split = pl.getLocation().split(McFloatUtil.LOC_SEPARATOR);
						if (split.length >= 3) {
							float x = McFloatUtil.parseFloat(split[0]);
							float y = McFloatUtil.parseFloat(split[1]);
							float z = McFloatUtil.parseFloat(split[2]);
							runtime.setPlayerPos(x, y, z);
						}
					} else {
						if (imageHidden) {
							iconView.setImageBitmap(null);
						} else {
							try {
								// Thumbnails are keyed by creation time as a string.
								Bitmap bitmap = thumbnails.get(pl.getCreatTime() + "");
								if (bitmap != null && !bitmap.isRecycled()) {
									iconView.setImageBitmap(bitmap);
								} else {
									iconView.setImageResource(R.drawable.float_go_default);
								}
							} catch (Exception e) {
								e.printStackTrace();
								iconView.setImageResource(R.drawable.float_go_default);
							}

						}
						if (!StringUtil.isBlank(pl.getLocaltionName())) {
							nameView.setText(pl.getLocaltionName());
						}
						if (selectedIds.containsKey(pl.getId())) {
							checkedIcon.setVisibility(View.VISIBLE);
						} else {
							checkedIcon.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		public PlayerLocation getLocation(int position) {
			if (position > locations.size() - 1) {
				return null;
			}
			return locations.get(position);
		}

		@Override
		public int getCount() {
			return locations == null ? 0 : locations.size();
		}

		@Override
		public Object getItem(int position) {
			return getLocation(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.go_item_layout, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.checkedIcon = (ImageView) convertView.findViewById(R.id.item_checked_icon);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// These tags carry the row position, which itemClickListener reads back through
			// toString().
			holder.nameView.setTag(position);
			holder.iconView.setTag(position);

			PlayerLocation pl = getLocation(position);

			holder.bind(pl, false, position);

			holder.iconView.setOnClickListener(itemClickListener);

			holder.nameView.setOnClickListener(itemClickListener);

			return convertView;
		}

		/**
		 * Every refresh also updates the empty-list tip and the manage button colour.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			updateGoTip();
		}

		View.OnClickListener itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = Integer.valueOf(v.getTag().toString());
				PlayerLocation location = getLocation(position);
				if (location != null) {
					if (editMode) {
						if (!selectedIds.containsKey(location.getId())) {
							selectedIds.put(location.getId(), location.getCreatTime() + "");
						} else {
							selectedIds.remove(location.getId());
						}
						notifyDataSetChanged();
					} else {
						holder.bind(location, true, position);
					}
				}
			}
		};
	}

	/**
	 * Instrumentation key injection cannot run on the main thread, so it is handed to the
	 * executor.
	 */
	public void sendBackKey() {
		Engine.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					Instrumentation ist = new Instrumentation();
					ist.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * The order is store insert, then the in-memory list, then the thumbnail, then a refresh. Only
	 * the .jpg file is decoded here. If it is missing, the default icon shows until loadThumbnails
	 * runs.
	 */
	public void addLocation(String locationName, long createTime) {
		try {
			PlayerLocation pl = new PlayerLocation();
			pl.setCreatTime(createTime);
			pl.setLocaltionName(locationName);
			pl.setWorldName(worldDir);
			pl.setLocation(currentLocationString());
			store.insert(pl);
			locations.add(pl);

			if (!thumbnails.containsKey(createTime + "")) {
				Bitmap bitmap = BitmapFactory.decodeFile(new File(ResourceCache.getScreenshotDir(), createTime + ".jpg").getAbsolutePath());
				thumbnails.put(pl.getCreatTime() + "", bitmap);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setImageHidden(boolean imageHidden) {
		this.imageHidden = imageHidden;
	}

	public boolean hasLocationNamed(String fileName) {
		if (locations != null) {
			for (PlayerLocation pl : locations) {
				if (pl.getLocaltionName().equals(fileName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * worldDir is refreshed first because the store query, the thumbnail loader and the teleport
	 * lookups all depend on it.
	 */
	public void reloadLocations() {
		try {
			worldDir = DtContextHelper.getGameWorldDir();
			if (locations != null) {
				locations.clear();
				thumbnails.clear();
			}
			locations = store.findByWorldName(worldDir);
			adapter.notifyDataSetChanged();
			loadThumbnails();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thumbnails are decoded off the UI thread. Entries with creation time 0 have no screenshot
	 * and are skipped. The adapter is refreshed back on the UI thread.
	 */
	public void loadThumbnails() {
		Engine.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					final List<PlayerLocation> findByWorldName = store.findByWorldName(worldDir);
					final Map<String, Bitmap> loaded = new HashMap<String, Bitmap>();
					if (findByWorldName == null) {
						return;
					}
					for (PlayerLocation pl : findByWorldName) {
						if (pl.getCreatTime() == 0) {
							continue;
						}
						File file = new File(ResourceCache.getScreenshotDir(), pl.getCreatTime() + ".jpg");
						if (!file.exists()) {
							file = new File(ResourceCache.getScreenshotDir(), pl.getCreatTime() + ".png");
						}
						Bitmap bitmap = BitmapUtil.decodeFileIfExists(file);
						if (bitmap != null) {
							loaded.put(pl.getCreatTime() + "", bitmap);
						}
					}
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// This clears only the loader's own query result, not the displayed
							// list.
							findByWorldName.clear();
							thumbnails.putAll(loaded);
							adapter.notifyDataSetChanged();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void refreshButtons() {
		// Die-button colour is refreshed only on V3 or V4 installs.
		if ((McInstallInfoUtil.isV3() || McInstallInfoUtil.isV4()) && resetButton != null && dieButton != null) {
			updateButtonColor(dieButton);
		}
	}

	/**
	 * imageHidden is set and views are refreshed before recycling, so rows drop their bitmaps
	 * before those bitmaps are recycled.
	 */
	public void release() {
		imageHidden = true;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (thumbnails != null && thumbnails.size() > 0) {
			Set<String> keySet = thumbnails.keySet();
			Bitmap bitmap;
			for (String key : keySet) {
				bitmap = thumbnails.get(key);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			thumbnails.clear();
		}
	}

}
