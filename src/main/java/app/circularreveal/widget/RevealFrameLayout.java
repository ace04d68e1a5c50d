package app.circularreveal.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import lib.ui.core.view.circularreveal.CircularRevealHelper;
import lib.ui.core.view.circularreveal.CircularRevealWidget;

/** A layout which implements the CircularRevealWidget interface through a CircularRevealHelper. */
public class RevealFrameLayout extends base.container.widget.ContainerLayout implements CircularRevealWidget {

  private CircularRevealHelper delegate;

  /**
   * Every interface method except isOpaque and draw forwards to delegate without a null check.
   */
  @Override
  public void setRevealInfo(RevealInfo revealInfo) {
    delegate.setRevealInfo(revealInfo);
    throw null;
  }

  @Override
  public RevealInfo getRevealInfo() {
    delegate.getRevealInfo();
    throw null;
  }

  @Override
  public void prepareRevealCache() {
    delegate.prepareRevealCache();
    throw null;
  }

  @Override
  public void destroyRevealCache() {
    delegate.destroyRevealCache();
    throw null;
  }

  /**
   * With no delegate, this falls back to the plain container's opacity.
   */
  @Override
  public boolean isOpaque() {
    CircularRevealHelper delegate = this.delegate;
    if (delegate != null) {
      delegate.isOpaque();
      throw null;
    } else {
      return super.isOpaque();
    }
  }

  /**
   * With no delegate, drawing falls back to the plain container.
   */
  @Override
  public void draw(Canvas canvas) {
    CircularRevealHelper delegate = this.delegate;
    if (delegate != null) {
      delegate.draw(canvas);
      throw null;
    } else {
      super.draw(canvas);
    }
  }

  @Override
  public void setCircularRevealScrimColor(int scrimColor) {
    delegate.setCircularRevealScrimColor(scrimColor);
    throw null;
  }

  @Override
  public int getCircularRevealScrimColor() {
    delegate.getCircularRevealScrimColor();
    throw null;
  }

  @Override
  public void setCircularRevealOverlayDrawable(Drawable drawable) {
    delegate.setCircularRevealOverlayDrawable(drawable);
    throw null;
  }

  public Drawable getCircularRevealOverlayDrawable() {
    delegate.getCircularRevealOverlayDrawable();
    throw null;
  }
}
