/*
 * Image span that keeps a tag and hands it to a listener when its owner calls dispatchClick, since
 * the span receives no touch events itself. getSize builds line metrics from the drawable and font
 * heights, and draw centres the drawable within the line.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

/** 
 * 带有tag的ImageSpan，点击时将tag回传给监听器
 * 
 */
public class TagImageSpan extends ImageSpan{

	private Object tag;
	
	private TagClickListener listener;
	
	public TagImageSpan(Context context, int resourceId) {
		super(context, resourceId);
	}
	
	public TagImageSpan(Context context, Bitmap b) {
		super(context, b);
	}
	
	public void dispatchClick(View view)
	{
		// Without a listener the click is ignored. The tag stays null if setTag was never called.
		if(listener != null)
		{
			listener.onTagClick(view,this.tag);
		}
	}
	
	public void setOnTagClickListener(TagClickListener clickListener)
	{
		this.listener = clickListener;
	}
	
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	
	public int getSize(Paint paint, CharSequence text,int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            // The span reaches half the drawable height above and below a point that is raised by
            // a quarter of the font height. For example, a 40px drawable with a 20px font gives
            // ascent -25 and descent 15.
            int halfDrHeight = (rect.bottom - rect.top) / 2;
            int quarterFontHeight = (fmPaint.bottom - fmPaint.top) / 4;

            fm.ascent = -(halfDrHeight + quarterFontHeight);
            fm.top = fm.ascent;
            fm.bottom = halfDrHeight - quarterFontHeight;
            fm.descent = fm.bottom;
        }
        return rect.right;
    }

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		Drawable b = getDrawable();
        canvas.save();

        int transY;
        // 在行内垂直居中
        transY = ((bottom - top) - b.getBounds().bottom) / 2 + top;

        // With top 0, bottom 60 and a drawable bottom of 40, transY is 10.
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
	}
	/**
	 *  图片点击回调上下文对象
	 *
	 */
	 public interface TagClickListener{
		   
		   public void onTagClick(View view,Object tag);
	    }

}
