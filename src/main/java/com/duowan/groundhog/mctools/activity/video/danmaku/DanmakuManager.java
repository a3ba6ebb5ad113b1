/*
 * Keeps one lazily created instance that owns the attached view, the shared DanmakuConfig, and the
 * context and parser built from them. Callers attach a view first, since attachView releases any
 * earlier one, and then call prepare. prepare creates the config on first use, scales it by the
 * screen's aspect ratio and builds the context; the parser is created and handed over only when a
 * view is attached. Each playback method returns without effect while no view is attached, and
 * DanmakuItemList reads getConfig while parsing.
 */
package com.duowan.groundhog.mctools.activity.video.danmaku;

import android.content.Context;
import android.graphics.Color;

import com.selbezo.model.entity.video.DanmaItem;
import com.selbezo.util.DensityUtil;

import java.util.HashMap;
import java.util.List;

import master.flame.danmaku.a.f;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.d;
import master.flame.danmaku.danmaku.model.l;

public class DanmakuManager {
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile DanmakuManager sInstance = null;
	private f danmakuView;

	private DanmakuManager() {
	}

	public static DanmakuManager getInstance() {
		if (sInstance == null) {
			synchronized (DanmakuManager.class) {
				if (sInstance == null) {
					sInstance = new DanmakuManager();
				}
			}
		}
		return sInstance;
	}

	public DanmakuManager attachView(f view) {
		release();
		danmakuView = view;
		return this;
	}

	public void syncTime(long time) {
		if (danmakuView == null || !danmakuView.a())
			return;
		// Example with the view at 10000: a time of 13000 drifts 3000 and triggers the seek, while
		// 11500 drifts 1500 and is ignored.
		if (time <= 2000 && danmakuView.getCurrentTime() == 0) {// 开始
			danmakuView.c();
		} else if (Math.abs(danmakuView.getCurrentTime() - time) > 2000) {// 快进跳转
			danmakuView.a(Long.valueOf(time));
		}
	}

	public void prepare(Context context, List<DanmaItem> danmas) {
		if (config == null)
			config = new DanmakuConfig();
		// Example: a 1080 by 1920 portrait screen gives a ratio of 0.5625 and a scale of 1.4 *
		// 0.5625 = 0.7875.
		float ratio = DensityUtil.getScreenWidth(context) / (float) DensityUtil.getScreenHeight(context);
		config.scale = config.baseScale * ratio;
		initDanmaku(danmas);

	}

	class DanmakuConfig {
		public String fontColor = "#ffffff";
		public int fontSize = 20;
		public int showType = 1;
		public boolean enableShadow = false;
		public float baseScale = 1.4f;
		public float scale = 2.4f;
		public float opacity = 1.0f;
		public int strokeWidth = 5;
		public int shadowColor = Color.WHITE;

		DanmakuConfig() {
		}
	}

	private DanmakuContext danmakuContext;

	private void initDanmaku(List<DanmaItem> danmas) {
		HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
		maxLinesPair.put(1, config.strokeWidth);
		HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
		overlappingEnablePair.put(1, true);
		overlappingEnablePair.put(5, true);

		danmakuContext = DanmakuContext.a();
		danmakuContext.a(-1, 3.0f)
				.a(config.enableShadow)// 设置是否启用阴影
				.b(config.baseScale)// 设置文字缩放
				.a(config.opacity)// 设置弹幕透明度
				.a(maxLinesPair)// 设置最大显示行数
				.a(config.shadowColor)// 设置文字阴影的颜色
				.b(overlappingEnablePair);// 设置防弹幕重叠
		// Without an attached view danmakuParser stays null, so sendDanmaku returns early.
		if (danmakuView != null) {
			danmakuParser = createParser(danmas);
			danmakuView.a(danmakuParser, danmakuContext);
			danmakuView.b(false);
			danmakuView.a(true);
		}
	}

	private master.flame.danmaku.danmaku.a.a_2 danmakuParser;

	private master.flame.danmaku.danmaku.a.a_2 createParser(final List<DanmaItem> danmas) {
		// A null or empty list gets a parser whose b() returns a new empty d, instead of a
		// DanmakuItemList, whose b() would return null.
		if (danmas == null || danmas.size() == 0) {
			// empty parser when there is nothing to show
			return new master.flame.danmaku.danmaku.a.a_2() {
				protected d createDanmakus() {
					return new d();
				}

				@Override
				protected l b() {
					return createDanmakus();
				}

			};
		}
		return new DanmakuItemList(danmas);
	}

	public void sendDanmaku(String content, boolean isLiveDanmaku) {
		if (danmakuContext == null || danmakuParser == null)
			return;

		master.flame.danmaku.danmaku.model.d danmaku = danmakuContext.u.a(1);
		if (danmaku == null || danmakuView == null)
			return;
		danmaku.b = content;
		danmaku.l = 5;
		danmaku.m = 1;
		danmaku.w = isLiveDanmaku;
		// The new entry is timed 200 after the view's current time, and its size is 20 scaled by
		// the parser's c().g() minus 0.6.
		long delayTime = danmakuView.getCurrentTime() + 200;
		danmaku.d(delayTime);
		float textSize = 20 * (danmakuParser.c().g() - 0.6f);
		danmaku.j = textSize;
		danmaku.e = 0xFFFFFFFF;
		danmaku.h = 0xFF000000;
		danmaku.i = 0xFFFFFFFF;
		danmakuView.a(danmaku);
	}

	/**
	 * Stays null until prepare runs, so getConfig returns null before then.
	 */
	private DanmakuConfig config;

	public DanmakuConfig getConfig() {
		return config;
	}

	public void resume() {
		if (danmakuView != null && danmakuView.a()) {
			if (danmakuView.b()) {
				danmakuView.e();
			}
		}
	}

	public void pause() {
		if (danmakuView != null && danmakuView.a()) {
			danmakuView.d();
		}
	}

	public void release() {
		if (danmakuView != null) {
			danmakuView.f();
			danmakuView = null;
		}
	}

	public void stop() {
		if (danmakuView != null) {
			danmakuView.g();
		}
	}

	public boolean isShown() {
		if (danmakuView != null) {
			return danmakuView.isShown();
		}
		return false;
	}

	public void show() {
		if (danmakuView != null) {
			danmakuView.h();
		}
	}

	public void applyStrokeWidth() {
		if (danmakuContext != null && config != null) {
			// Passes the aspect-adjusted scale to the same danmakuContext.b method that the
			// builder chain and applyTextScale feed baseScale into.
			danmakuContext.b(config.scale);
		}
	}

	public void applyTextScale() {
		if (danmakuContext != null && config != null) {
			danmakuContext.b(config.baseScale);
		}
	}
}
