/*
 * ViewPager whose paging can be switched off with setBlocked(true). While it is blocked, the pager
 * lets its children keep every touch, and touches that reach the pager itself are consumed without
 * turning the page.
 */
package ch.cec.ircontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ControlledViewPager extends ViewPager {

  private boolean blocked = false;

  public ControlledViewPager(Context context) {
    super(context);
  }

  public ControlledViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (blocked) {
      // When blocked, returning false leaves gestures with the child views instead of starting a
      // swipe.
      return false;
    }
    return super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (blocked) {
      // Returning true consumes the event without calling the pager's own handling, so no page
      // change begins.
      return true;
    }
    return super.onTouchEvent(event);
  }

  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }
}
