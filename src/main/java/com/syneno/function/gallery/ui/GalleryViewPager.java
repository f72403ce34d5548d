/*
 * One flag gates both touch paths of the ViewPager. When it is false, the pager neither takes a
 * drag away from its children nor handles touches itself, so the pages cannot be swiped.
 */
package com.syneno.function.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** The gallery's pager; swiping between pages can be switched off. */
public class GalleryViewPager extends ViewPager {
  private boolean canScroll = true;

  public GalleryViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCanScroll(boolean canScroll) {
    this.canScroll = canScroll;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Returning false here leaves every gesture to the children, such as the grid's own scrolling.
    return canScroll && super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return canScroll && super.onTouchEvent(ev);
  }
}
