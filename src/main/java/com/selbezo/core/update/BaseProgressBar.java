/*
 * Progress bar that draws its percentage as text centred over the bar; setProgress refreshes the
 * text and onDraw paints it, both locked on the bar so they never interleave.
 */
package com.selbezo.core.update;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ProgressBar;

/**
 * Describe:进度条
 */
public class BaseProgressBar extends ProgressBar {
	private String progressText;

	private Paint textPaint = new Paint();

	private void setTextProgress(int p) {
		// Scales by getMax: progress 30 of max 60 gives "50%", and the int cast truncates
		// fractions.
		progressText = String.valueOf((int) (1.0f * p / getMax() * 100)) + "%";
	}

	protected void onDraw(Canvas c) {
		synchronized (this) {
			super.onDraw(c);
			Rect rect = new Rect();
			textPaint.getTextBounds(progressText, 0, progressText.length(), rect);
			int x = getWidth() / 2 - rect.centerX();
			int y = getHeight() / 2 - rect.centerY();
			c.drawText(progressText, x, y, this.textPaint);
		}
	}

	public void setProgress(int p) {
		synchronized (this) {
			super.setProgress(p);
			setTextProgress(p);
		}
	}

	protected BaseProgressBar(Context context) {
		super(context);
	}
}
