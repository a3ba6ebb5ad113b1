/*
 * A TextView that reports whether a touch landed on a clickable span, paired with a movement
 * method that finds and fires that span. onTouchEvent clears spanClicked and lets the superclass
 * pass the event to the installed movement method. LinkTouchMovement sets spanClicked when a
 * ClickableSpan lies under the touch point. With clickSpanEnabled the view returns that flag
 * instead of the superclass result, so touches off any span report as unhandled.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanStrTextView extends TextView {

	/**
	 * Set by LinkTouchMovement during the superclass dispatch and reset at the start of each
	 * onTouchEvent.
	 */
	boolean spanClicked;
	boolean clickSpanEnabled=true;

	public SpanStrTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SpanStrTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpanStrTextView(Context context) {
		super(context);
	}

	@Override
	public boolean hasFocusable() {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		spanClicked = false;
		// The flag has to be cleared before this call, because the movement method may set it
		// while the call runs.
		boolean spR = super.onTouchEvent(event);
		return clickSpanEnabled ?  spanClicked : spR;
	}

	public static class LinkTouchMovement extends LinkMovementMethod {

		static LinkTouchMovement instance;

		public static LinkTouchMovement getInstance() {
			if (instance == null)
				instance = new LinkTouchMovement();
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer,
				MotionEvent event) {
			int action = event.getAction();

			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Converts the view-relative touch point into layout coordinates by removing
				// padding and adding the scroll position.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				ClickableSpan[] link = buffer.getSpans(off, off,
						ClickableSpan.class);

				// When spans overlap, only the first span found at the offset is used.
				if (link.length != 0) {
					// On ACTION_DOWN the span's text range is selected as a highlight, and on
					// ACTION_UP the span's onClick runs.
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(widget);
					} else if (action == MotionEvent.ACTION_DOWN) {
						Selection.setSelection(buffer,
								buffer.getSpanStart(link[0]),
								buffer.getSpanEnd(link[0]));
					}

					if (widget instanceof SpanStrTextView) {
						((SpanStrTextView) widget).spanClicked = true;
					}
					
					return true;
				} else {
					// Off a span the selection is cleared and Touch still scrolls, but false is
					// returned so the event counts as unhandled.
					Selection.removeSelection(buffer);
					Touch.onTouchEvent(widget, buffer, event);
					return false;
				}
			}
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}

}
