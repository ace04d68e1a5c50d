/*
 * A FrameLayout whose drawing and opacity go through a CircularRevealHelper so that its content
 * can be clipped by a circular reveal. The helper calls back through actualDraw and actualIsOpaque
 * to reach the plain FrameLayout behaviour, while draw and isOpaque route through the helper once
 * it exists. The other CircularRevealWidget methods forward to the same helper, which holds the
 * reveal geometry, the scrim colour and the overlay drawable.
 */
package app.circularreveal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import android.widget.FrameLayout;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

/** A layout which implements the CircularRevealWidget interface through a CircularRevealHelper. */
public class RevealFrameLayout extends FrameLayout implements CircularRevealWidget {

  /**
   * Assigned in each constructor only after super returns, so it is still null while the
   * FrameLayout constructor runs.
   */
  private CircularRevealHelper delegate;

  public RevealFrameLayout(Context context) {
    super(context);
    delegate = new CircularRevealHelper(this);
  }

  public RevealFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    delegate = new CircularRevealHelper(this);
  }

  @Override
  public void actualDraw(Canvas canvas) {
    // Calls FrameLayout's draw directly, bypassing the overridden draw below, so the helper can
    // paint the real content without looping back into itself.
    super.draw(canvas);
  }

  @Override
  public boolean actualIsOpaque() {
    return super.isOpaque();
  }

  @Override
  public void setRevealInfo(RevealInfo revealInfo) {
    delegate.setRevealInfo(revealInfo);
  }

  @Override
  public RevealInfo getRevealInfo() {
    return delegate.getRevealInfo();
  }

  @Override
  public void buildCircularRevealCache() {
    delegate.buildCircularRevealCache();
  }

  @Override
  public void destroyCircularRevealCache() {
    delegate.destroyCircularRevealCache();
  }

  @Override
  public boolean isOpaque() {
    // Takes a local copy of the field. The null branch covers calls that arrive from the
    // superclass constructor before delegate is assigned, and those calls get FrameLayout's own
    // answer.
    CircularRevealHelper delegate = this.delegate;
    if (delegate != null) {
      return delegate.isOpaque();
    } else {
      return super.isOpaque();
    }
  }

  @Override
  public void draw(Canvas canvas) {
    CircularRevealHelper delegate = this.delegate;
    // Uses the same null guard as isOpaque: until the helper exists, drawing falls back to the
    // plain FrameLayout.
    if (delegate != null) {
      delegate.draw(canvas);
    } else {
      super.draw(canvas);
    }
  }

  @Override
  public void setCircularRevealScrimColor(int scrimColor) {
    delegate.setCircularRevealScrimColor(scrimColor);
  }

  @Override
  public int getCircularRevealScrimColor() {
    return delegate.getCircularRevealScrimColor();
  }

  @Override
  public void setCircularRevealOverlayDrawable(Drawable drawable) {
    delegate.setCircularRevealOverlayDrawable(drawable);
  }

  @Override
  public Drawable getCircularRevealOverlayDrawable() {
    return delegate.getCircularRevealOverlayDrawable();
  }
}
