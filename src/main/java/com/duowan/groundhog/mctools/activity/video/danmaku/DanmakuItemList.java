/*
 * Builds danmaku objects from a copied list of DanmaItem entries and collects them in one
 * displayer that b() returns. A show type or font size below 1, or an empty color, falls back to
 * DanmakuManager's shared config.
 */
package com.duowan.groundhog.mctools.activity.video.danmaku;

import android.graphics.Color;

import com.selbezo.model.entity.video.DanmaItem;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.android.d;
import master.flame.danmaku.danmaku.model.l;

public class DanmakuItemList extends master.flame.danmaku.danmaku.a.a_2 {
	private List<DanmaItem> items;
	private d displayer = new d();

	/**
	 * For null or empty input, items stays null, so b() returns null.
	 */
	public DanmakuItemList(List<DanmaItem> danmaItems) {
		if (danmaItems != null && danmaItems.size() > 0) {
			items = new ArrayList<DanmaItem>();
			items.addAll(danmaItems);

		}

	}

	@Override
	protected l b() {
		DanmaItem item;
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				item = items.get(i);
				DanmakuManager.DanmakuConfig config = DanmakuManager.getInstance().getConfig();
				int type = item.showType < 1 ? config.showType : item.showType;
				master.flame.danmaku.danmaku.model.d danmaku = this.i.u.a(type, this.i);
				if (danmaku == null) {
					continue;
				}
				danmaku.b = item.content;
				danmaku.d(item.showTime);

				int fontSize = item.fontSize < 1 ? config.fontSize : item.fontSize;
				danmaku.j = fontSize * (f - 0.6f);
				String color = item.fontColor;

				if (StringUtil.isEmpty(color)) {
					color = config.fontColor;
				}
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
				danmaku.e = Color.parseColor(color);
				// Colors are signed ints, so "#ffffff" parses to -1, which is above Color.BLACK,
				// and h becomes black; pure black text gets white.
				danmaku.h = danmaku.e > Color.BLACK ? Color.BLACK : Color.WHITE;
				danmaku.a(c);
				danmaku.F = this.i.s;

				synchronized (displayer.f()) {
					displayer.a(danmaku);
				}
			}
		} else {
			return null;
		}

		return displayer;
	}
}
