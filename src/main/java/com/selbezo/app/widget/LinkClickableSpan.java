/*
 * Clickable text span that opens its URL in WebNormalActivity and can draw the link in a chosen
 * colour.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;

public class LinkClickableSpan extends ClickableSpan {

	private Context context;
	private String title;
	private String url;
	private String color;
	private boolean underline=false;

	public LinkClickableSpan(Context context, String title, String url,
			String color, boolean underline) {
		super();
		this.context = context;
		this.title = title;
		this.url = url;
		this.color = color;
		this.underline = underline;
	}

	@Override
	public void onClick(View widget) {
		// With no context or an empty url, a click does nothing; the title extra is added only
		// when it is non-empty.
		if (context != null && !TextUtils.isEmpty(url)) {
			Intent intent = new Intent(context, WebNormalActivity.class);
			if (!TextUtils.isEmpty(title)) {
				intent.putExtra("title", title);
			}
			intent.putExtra("url", url);
			context.startActivity(intent);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// The base call first applies ClickableSpan's default link colour and underline, and a
		// non-empty color string then overrides the colour. It must be a value Color.parseColor
		// accepts, such as "#FF0000", or parsing throws.
		super.updateDrawState(ds);
		if (!TextUtils.isEmpty(color)) { // 设置超链接的字体颜色
			ds.setColor(Color.parseColor(color));
		}
		if (underline) { // 设置超链接为显示下划线;
			ds.setUnderlineText(true);
		}
	}

}
