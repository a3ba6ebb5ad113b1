/*
 * Runs the game overlay: a small entry button, a local-world panel and a remote-world panel, all
 * built in the constructor around one shared click listener. Clicks and the request methods don't
 * touch these views directly; they post messages to messageHandler, whose arg1 picks what is shown
 * or hidden. Launcher events from the runtime go to the local or the remote panel depending on the
 * world type. A receiver for ACTION_CLOSE_SYSTEM_DIALOGS, registered in the constructor, is given
 * stopHandler, which calls onStop. Clicks do nothing until initFloats has succeeded.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.launcher.LauncherEventListener;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtContextHelper;
import com.selbezo.pesdk.mcfloat.func.DtItemInventory;
import com.selbezo.pesdk.util.HomeReceiver;
import com.selbezo.util.StatisticsUtil;

public class FloatManager implements LauncherEventListener {

	/**
	 * Whatever message arrives, the result is onStop; this handler is passed to the HomeReceiver
	 * below as its way back into this class.
	 */
	Handler stopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			onStop();
		}
	};

	private HomeReceiver homeReceiver;
	private FloatEntryView buttons = null;
	private FloatMainView2 localFloatView = null;
	private FloatMainView remoteFloatView = null;
	private Activity activity = null;
	private boolean initialized = false;
	private LauncherRuntime runtime = null;
	/**
	 * Set when the main button is clicked and read by onFreeMap, so the map-free event goes to the
	 * panel that was opened rather than to the world type the runtime reports at that moment.
	 */
	private boolean inRemoteWorld;
	
	// -------------------------------------------------------------------
	// 点击事件
	// -------------------------------------------------------------------	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Before initFloats succeeds the panels are not set up, so every click is ignored.
			if (!initialized) {
				return;
			}

			// Any enter-map flag other than 2 only shows a hint toast and leaves the panels as
			// they are.
			if (DtContextHelper.getEnterMapFlag() != 2) {
				Toast.makeText(activity, R.string.open_floating_window_tip, Toast.LENGTH_SHORT).show();
				return;
			}
			
			//
			// 解析参数
			//
			int buttonId = 0;
			// A view without a tag gives id 0, which matches none of the branches below, so the
			// click does nothing.
			Object tag = v.getTag();
			if (tag != null) {
				buttonId = (Integer)tag;
			}
			
			if (buttonId == 125) {
				//
				// 点击了主按钮
				//
				if (runtime.isRemoteWorld()) {
					//
					// 远程模式,显示远程面板
					//
					messageHandler.sendMessage(messageHandler.obtainMessage(256, 19, 19));
					
					inRemoteWorld = true;
				}				
				else {
					//
					// 本地模式
					//
					messageHandler.sendMessage(messageHandler.obtainMessage(256, 17, 17));
					
					inRemoteWorld = false;

					StatisticsUtil.onEvent(activity, "floating_window_click", (String) null);
				}
			}
			else if (buttonId == 123 || buttonId == 124) {
				//
				// 点击了闪电按钮或关闭按钮
				//
				messageHandler.sendMessage(messageHandler.obtainMessage(256, 18, 18));
			}			
		}
	};

	public FloatManager(Activity activity) {
		this.activity = activity;
		buttons = new FloatEntryView(activity, clickListener);
		localFloatView = new FloatMainView2(activity, clickListener);
		remoteFloatView = new FloatMainView(activity, clickListener);
		runtime = LauncherManager.getInstance().getLauncherRuntime();
		// This instance becomes the runtime's event listener, and the receiver registered next
		// pairs with unregisterReceiver in onDestory.
		runtime.setEventListener(this);
		homeReceiver = new HomeReceiver(stopHandler);
		this.activity.registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	// -------------------------------------------------------------------
	// 隐藏系统虚拟按键
	// -------------------------------------------------------------------
	public static void hideSystemBars() {
		
		Activity activity = LauncherManager.getInstance().getLauncherRuntime().getMcActivity();
		if (activity == null) {
			return;
		}
		
		int uiOptions;
		int currentApiVersion = Build.VERSION.SDK_INT;
		final View decorView = activity.getWindow().getDecorView();
		if (decorView != null) {		
			// With the sticky immersive flag, the bars come back briefly on a swipe and hide again
			// without this method being called again.
			uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}
	
	// -------------------------------------------------------------------
	// 暂时移出闪电窗
	// -------------------------------------------------------------------
	public void suspendFloats() {
		
		// Unlike requestHide, this removes the views outright, and the remote panel is destroyed
		// rather than hidden.
		buttons.remove();
		localFloatView.removeFloat();
		remoteFloatView.destroy();
	}

	// -------------------------------------------------------------------
	// 请求隐藏闪电窗
	// -------------------------------------------------------------------	
	public void requestHide() {
		
		// Code 18 brings back the entry button and hides the local and remote panels.
		messageHandler.sendMessage(messageHandler.obtainMessage(256, 18, 18));		
	}
	
	// -------------------------------------------------------------------
	// 请求显示闪电窗
	// -------------------------------------------------------------------	
	public void requestShow() {
		
		// Posts the same code 18 as requestHide.
		messageHandler.sendMessage(messageHandler.obtainMessage(256, 18, 18));
	}
	
	// -------------------------------------------------------------------
	// 请求初始化闪电窗
	// -------------------------------------------------------------------	
	public void initFloats() {

		try {
			//
			// 先移除已经显示的小按钮
			//
			buttons.destroy();
			localFloatView.setup();
			remoteFloatView.init();
			DtItemInventory.init();
			// Reached only if every step above finished; any exception leaves clicks disabled and
			// skips the request below.
			initialized = true;
		}
		catch(Exception e) {
			Log.e("FloatManager", "fail to init FloatManager! error=" + e.getMessage());
			e.printStackTrace();
			initialized = false;
		}
		
		// After a successful init the overlay starts collapsed: entry button shown, panels hidden.
		if (initialized) {
			requestHide();
		}
	}
	
	Handler messageHandler = new Handler() {
		
		// A message that arrives while a dispatch is still running is dropped, not queued.
		boolean dispatching = false;
		
		private void dispatch(int value) {
			
			// For arg1 values 16, 17 and 18 the branch runs and the remote panel is then hidden:
			// 16 hides the button and the local panel, 17 opens the local panel, 18 shows only the
			// entry button.
			if (value == 16) {
				buttons.hide();
				localFloatView.hideFloat();
			}
			else if (value == 17) {
				buttons.hide();
				localFloatView.onShow();
			}
			else if (value == 18) {
				buttons.show();
				localFloatView.hideFloat();
			}
			else {
				// 远程面板显示时不隐藏远程面板
				if (value == 19) {
					buttons.hide();
					localFloatView.hideFloat();
					remoteFloatView.show();
				}
				// Code 19 and unknown codes return before remoteFloatView.hide(), so the remote
				// panel stays as it is.
				return;
			}
			
			remoteFloatView.hide();
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (dispatching) {
				return;
			}
			dispatching = true;
			try {
				// Only arg1 is read; the what value 256 and arg2 play no part in dispatch.
				dispatch(msg.arg1);
			}
			finally {
				dispatching = false;
			}
		}
	};	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d("FloatManager", "onActivityResult");
		
		// Activity results are routed by isLanWorld, while screenshots, stop and load-map events
		// use isRemoteWorld.
		if (runtime.isLanWorld()) {
			remoteFloatView.onActivityResult(requestCode, resultCode, data);
		}
		else {
			localFloatView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onNetConnect() {
		

	}

	@Override
	public void onScreenShotSucceed(Bitmap cached, String fileName) {
		if (runtime.isRemoteWorld()) {
			remoteFloatView.onScreenShotSucceed(cached, fileName);
		}
		else {
			localFloatView.onScreenShotSucceed(cached, fileName);
		}
	}

	@Override
	public void onStartGame() {
		
		localFloatView.onStartGame();
		remoteFloatView.onStartGame();

	}

	@Override
	public void onLoadNetMap() {
		
		// The entry button is requested only outside LAN worlds, but both panels get the event
		// either way.
		if (!runtime.isLanWorld()) {
			requestShow();
		}

		localFloatView.onLoadNetMap();
		remoteFloatView.onLoadNetMap();
	}

	@Override
	public void onStop() {
		// Reached both from the launcher and from stopHandler when the receiver fires.
		if (runtime.isRemoteWorld()) {
			remoteFloatView.onStop();
		}
		else{
			localFloatView.onStop();
		}
	}

	@Override
	public void onDestory() {
		if (homeReceiver != null) {
			activity.unregisterReceiver(homeReceiver);
		}
	}

	@Override
	public void onFreeMap(String mapName) {

		// The overlay is collapsed first. If the main button was never clicked, inRemoteWorld is
		// still false and the local panel gets the event.
		requestHide();
		if (inRemoteWorld){
			remoteFloatView.onFreeMap(mapName);
		}
		else{
			localFloatView.onFreeMap(mapName);
		}
	}

	@Override
	public void onLoadMap(String mapName) {
		if (runtime.isRemoteWorld()) {
			remoteFloatView.onLoadMap(mapName);
		}
		else{
			localFloatView.onLoadMap(mapName);
		}
	}

	@Override
	public void onCloseGame() {

	}
}
