/*
 * Slides a target view up in step with a scrolling list, keeping its vertical translation between
 * -maxOffset and 0. A child near the middle of the list serves as an anchor, and the target moves
 * by as much as that child moved between scroll events. When scrolling stops the target snaps
 * fully out or fully back, and any pager movement resets it to 0.
 */
package com.norratia.android.ui.playback;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;

public final class ScrollTranslationListener implements ViewPager.OnPageChangeListener, AbsListView.OnScrollListener
{
   private View targetView;
   private int maxOffset;
   /**
    * -1 while the list has no children, 0 or more otherwise.
    */
   private int firstVisibleItem = -1;
   private int firstVisibleTop = 0;
   private int anchorTop = 0;
   /**
    * Used together with the anchor view to tell when the list has recycled that child for another
    * item.
    */
   private int anchorPosition = 0;
   private View anchorView = null;

   public ScrollTranslationListener(View view, int offset)
   {
      this.targetView = view;
      this.maxOffset = offset;
   }

   public final void snap()
   {
      // Example with maxOffset 120: a translation of -70 is past the halfway mark of 60, so the
      // target slides to -120, while -50 returns it to 0.
      if(Math.abs(this.targetView.getTranslationY()) > (float)this.maxOffset / 2.0f)
      {
         this.slideOut();
      }
      else
      {
         this.resetTranslation();
      }
   }

   @Override
   public final void onPageScrollStateChanged(int state)
   {

   }

   @Override
   public final void onPageSelected(int position)
   {

   }

   @Override
   public final void onPageScrolled(int position, float factor, int offsetPixels)
   {
      this.resetTranslation();
   }

   public final void setTargetView(View view)
   {
      this.targetView = view;
   }

   public final void resetTranslation()
   {
      this.targetView.setTranslationY(0.0f);
   }

   public final void slideOut()
   {
      this.targetView.setTranslationY((float)(-this.maxOffset));
   }

   public final void setMaxOffset(int offset)
   {
      this.maxOffset = offset;
   }

   @Override
   public final void onScrollStateChanged(AbsListView view, int scrollState)
   {
      // No snap happens while the first item is visible, because onScroll already limits the
      // translation by that item's top.
      if(scrollState == SCROLL_STATE_IDLE && this.firstVisibleItem != 0)
         this.snap();
   }

   // Moves the target view along with a child in the middle of the list, clamped to [-maxOffset, 0].
   @Override
   public final void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount)
   {
      if(view.getChildCount() > 0)
      {
         this.firstVisibleItem = firstVisible;
         this.firstVisibleTop = view.getChildAt(0).getTop();
      }
      else
      {
         this.firstVisibleItem = -1;
         this.firstVisibleTop = 0;
      }

      View anchorView = this.anchorView;
      if(anchorView == null)
      {
         if(view.getChildCount() > 0)
         {
            this.anchorView = view.getChildAt(view.getChildCount() / 2);
            this.anchorTop = this.anchorView.getTop();
            this.anchorPosition = view.getPositionForView(this.anchorView);
         }
      }
      else
      {
         // A removed or recycled anchor is dropped. This event then moves nothing, and the next
         // event picks a new anchor.
         if(anchorView.getParent() != view || view.getPositionForView(anchorView) != this.anchorPosition)
         {
            this.anchorView = null;
            return;
         }

         int anchorTop = anchorView.getTop();
         // Example: the anchor's top moves from 400 to 370 while the target sits at -10, which
         // gives -40.
         float translation = (anchorTop - this.anchorTop) + this.targetView.getTranslationY();
         if(this.firstVisibleItem == 0)
            translation = Math.max(translation, (float)this.firstVisibleTop);

         translation = Math.min(translation, 0.0f);
         translation = Math.max(translation, (float)(-this.maxOffset));

         this.targetView.setTranslationY(translation);
         this.anchorTop = anchorTop;
      }
   }
}
