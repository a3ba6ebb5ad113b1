/*
 * Swaps a view's background between a normal and a pressed color while it is touched, with white
 * and gray as the defaults. The normal color comes back on release, on cancel, or when the pointer
 * leaves the view's bounds. The event is never consumed.
 */
package com.norratia.android.ui.playback;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public final class ColorTouchListener implements View.OnTouchListener
{
   private int normalColor = Color.WHITE;
   private int pressedColor = Color.GRAY;

   public ColorTouchListener()
   {

   }

   public ColorTouchListener(int normalColor, int pressedColor)
   {
      this.normalColor = normalColor;
      this.pressedColor = pressedColor;
   }

   /**
    * A plain color replaces whatever background drawable the view had before, so the original
    * background is not restored.
    */
   private void restoreBackground(View view)
   {
      view.setBackgroundColor(normalColor);
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event)
   {
      float x = event.getX();
      float y = event.getY();

      boolean outside = (x < 0.0f) || (x > view.getWidth()) || (y < 0.0f) || (y > view.getHeight());
      if(outside)
      {
         this.restoreBackground(view);
         return false;
      }

      int action = event.getAction();
      if((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
      {
         this.restoreBackground(view);
      }
      else
      {
         view.setBackgroundColor(this.pressedColor);
      }

      return false;
   }
}
