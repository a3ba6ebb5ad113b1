/*
 * Tints a view's background with a multiply color filter while it is pressed and clears the filter
 * on release, on cancel, or when the touch leaves the view. Returning false leaves every event to
 * the view's own touch handling.
 */
package com.norratia.android.ui.playback;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public final class ColorFilterTouchListener implements View.OnTouchListener
{
   private int filterColor = 0xFFDDDDDD;

   @Override
   public final boolean onTouch(View view, MotionEvent event)
   {
      Drawable background = view.getBackground();
      if(background == null)
         return false;

      float x = event.getX();
      float y = event.getY();

      // Event coordinates are relative to the view, so any value below 0 or past the width or
      // height means the pointer has left it.
      boolean outside = (x < 0.0f) || (x > view.getWidth()) || (y < 0.0f) || (y > view.getHeight());
      if(outside)
      {
         background.clearColorFilter();
         return false;
      }

      int action = event.getAction();
      if((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
      {
         background.clearColorFilter();
      }
      else
      {
         background.setColorFilter(this.filterColor, PorterDuff.Mode.MULTIPLY);
      }

      return false;
   }
}
