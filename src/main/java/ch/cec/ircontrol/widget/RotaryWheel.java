/*
 * Draws a vertical wheel of horizontal ridges on a custom layout and turns vertical drags into a
 * rotation angle, then keeps turning it for a while after a fling. Touches pass through a
 * GestureDetector: onScroll feeds updateScroll, which maps the touch height to an angle and an
 * offset, and onFling starts a background loop that extrapolates the angle. Both paths share
 * alpha, offset and the scrolling flag with drawing. They only advance while scrolling is false,
 * then set it and request a redraw, and drawWheel clears it, so the wheel moves at most once per
 * redraw.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.Date;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

public class RotaryWheel extends Widget {

	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener;
	/**
	 * Wheel angle in degrees, set from the last touch and then increased by the auto-scroll loop.
	 */
	private double alpha;
	private float scrollStart;
	private double scrollTotal = 0;
	private double scrollAverage = 0;
	private double previousAlpha;
	/**
	 * Degrees moved between the last two scroll events; together with alphaPeriod, the
	 * milliseconds between them, it gives the coasting speed.
	 */
	private double alphaSpeed;
	private long alphaPeriod;
	private double offset;
	/**
	 * Angular spacing of the ridges in degrees; it is also the modulus for offset and the divisor
	 * for scrollAverage.
	 */
	private int angleStep = 10;
	private boolean scrolling = false;
	private RelativeLayout rotaryLayout;
	private long touchStartTime;
	private long lastTouchTime;
	private ThreadPool.TaskThread autoScrollThread;

	public RotaryWheel() {
	}

	public RotaryWheel(final Widget parent, final Node node) {
		super(parent, node);
	}

	/**
	 * Each half draws one ridge per angleStep from 90 down to 0 degrees, which is ten ridges each
	 * with the default step, at sin(angle) times the radius from the middle. The stroke shrinks
	 * with cos(angle) and the grey darkens toward 90. With offset 0, i = 0 gives a 25-pixel
	 * grey-90 line at the middle, and i = 90 gives a zero-width black line at the edge.
	 */
	private void drawWheel(Canvas canvas, final double offset) {
		final int stepSize = angleStep;
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#a0a0a0"));

		int middle = scale(getHeight() / 2);
		paint.setStrokeWidth(5);
		// lower half of the wheel
		for (int i = 90; i >= 0; i -= stepSize) {
			// The lower half adds offset and the upper half subtracts it, so as offset grows the
			// ridges of both halves move down the screen together.
			final double j = Math.toRadians(i + offset);
			final double r = scale(getHeight() / 2);
			final int l1 = (int) (Math.sin(j) * r);
			int width = (int) (Math.cos(j) * 25);
			paint.setStrokeWidth(width);
			paint.setColor(Color.argb(255, (90 - i), (90 - i), (90 - i)));
			canvas.drawLine(scaleSize(20), middle + l1, scaleSize(getWidth() - 20), middle + l1, paint);
			width = (int) (Math.cos(j) * 5);
			paint.setStrokeWidth(width);
			paint.setColor(Color.argb(255, (160 - i), (160 - i), (160 - i)));
			// The highlight sits up to 5 pixels above the ridge line, and closer to it as its
			// width grows.
			canvas.drawLine(scaleSize(25), middle + l1 - (5 - width), scaleSize(getWidth() - 25), middle + l1 - (5 - width),
					paint);
		}

		// upper half of the wheel
		for (int i = 90; i >= 0; i -= stepSize) {
			final double k = Math.toRadians(i - offset);
			final double r = scale(getHeight() / 2);
			final int l = (int) (Math.sin(k) * r);
			int width = (int) (Math.cos(k) * 25);
			paint.setStrokeWidth(width);
			paint.setColor(Color.argb(255, (90 - i), (90 - i), (90 - i)));
			canvas.drawLine(scaleSize(20), middle - l, scaleSize(getWidth() - 20), middle - l, paint);
			width = (int) (Math.cos(Math.toRadians(i)) * 5);
			paint.setStrokeWidth(width);
			paint.setColor(Color.argb(255, (160 - i), (160 - i), (160 - i)));
			canvas.drawLine(scaleSize(25), middle - l, scaleSize(getWidth() - 25), middle - l, paint);
		}
		paint.setColor(Color.DKGRAY);
		canvas.drawLine(0, 0, scaleSize(getWidth()), 0, paint);
		canvas.drawLine(scaleSize(getWidth()), 0, scaleSize(getWidth()), scale(getHeight()), paint);
		canvas.drawLine(0, scale(getHeight()), scaleSize(getWidth()), scale(getHeight()), paint);
		canvas.drawLine(0, 0, 0, scale(getHeight()), paint);

		paint.setStrokeWidth(4);
		paint.setColor(Color.BLACK);
		canvas.drawLine(3, 1, 3, scale(getHeight() - 1), paint);
		canvas.drawLine(scaleSize(getWidth() - 4), 2, scaleSize(getWidth() - 4), scale(getHeight() - 2), paint);
		// Clearing the flag lets the next scroll event or auto-scroll step move the wheel, so
		// updates are paced by completed redraws.
		scrolling = false;
	}

	/**
	 * Synchronized so that only one coasting thread starts; a fling while that thread is alive is
	 * ignored, and the thread nulls the field when it ends.
	 */
	private synchronized void startAutoScroll(final MotionEvent e1, final float scrollDistance) {
		if (autoScrollThread == null || !autoScrollThread.isAlive()) {
			autoScrollThread = ThreadPool.newNamedTaskThread("RotaryWheel");
			autoScrollThread.execute(new Runnable() {

				@Override
				public void run() {

					Log.log("Start Rotary Wheel Autoscroll", LogCategory.WIDGET);
					long startTime = new Date().getTime();
					long lastMoveTime;
					lastMoveTime = startTime;
					while (true) {
						// Polls every 20 ms but only moves the wheel after the previous redraw has
						// cleared scrolling.
						ThreadPool.sleepQuietly(20);
						if (!scrolling) {
							long time = new Date().getTime();
							// the correction grows with elapsed time and slows the wheel down
							double speedCorrection = 2 * (time - startTime) / 1000.0;
							// Extrapolates the last drag speed over the time since the last step.
							// For example, 4 degrees over a 20 ms period with a 20 ms gap gives 4
							// degrees, against a correction of 1 degree after 500 ms.
							double alphaspeed = alphaSpeed / alphaPeriod * (time - lastMoveTime);
							alpha += alphaspeed - speedCorrection;
							Log.log("Alphasppeed :" + alphaspeed + " Speedcorrection " + speedCorrection,
									LogCategory.WIDGET);
							// Stops once the growing correction catches up with the step, so the
							// wheel coasts to a halt.
							if (speedCorrection >= alphaspeed) {
								break;
							}
							lastMoveTime = new Date().getTime();
							offset = alpha % angleStep;
							scrolling = true;
							ThreadPool.postToUiThread(new NoOpTask() {

								@Override
								public void run() {
									rotaryLayout.invalidate();
								}
							});
							if (new Date().getTime() - startTime > 5000) {
								break;
							}
							// onDown resets scrollTotal to 0, so a new touch ends the coasting.
							if (scrollTotal == 0) {
								break;
							}
						}
					}
					Log.log("End Rotary Wheel Autoscroll", LogCategory.WIDGET);
					autoScrollThread = null;
				}
			});
		}
	}

	private void updateScroll(MotionEvent e1, MotionEvent e2) {
		// Skips events until the last position has been drawn.
		if (scrolling) {
			return;
		}
		final double radius = getRadius();
		// scrollTotal becomes the previous average plus the current y, and the new average is that
		// total divided by angleStep; average 0 and y 200 give a total of 200 and an average of
		// 20.
		scrollTotal = scrollAverage;
		scrollTotal = scrollTotal + e2.getY();
		scrollAverage = scrollTotal / angleStep;
		// Touches within 10 pixels of the top or bottom edge are ignored before the flag is set,
		// so no redraw is requested for them.
		if (e2.getY() >= (scale(getHeight()) - 10)) {
			return;
		}
		if (e2.getY() < 10) {
			return;
		}
		scrolling = true;
		if (e2.getY() > scale(getHeight()) / 2) {

		} else if (e2.getY() == scale(getHeight()) / 2) {

		} else {

		}
		double y2 = (e2.getY() - (scale(getHeight() / 2)));
		double x2 = Math.sqrt(radius * radius - y2 * y2);
		alphaPeriod = new Date().getTime() - lastTouchTime;
		lastTouchTime = new Date().getTime();
		previousAlpha = alpha;
		// Because x2 squared equals r squared minus y2 squared, this reduces to acos(x2 / r),
		// which ranges from 0 to 90 degrees. For example, radius 100 and y2 = 50 give x2 of about
		// 86.6 and alpha 30.
		alpha = Math.toDegrees(Math.acos((radius * radius + x2 * x2 - y2 * y2) / (2 * radius * x2)));
		alphaSpeed = Math.abs(alpha - previousAlpha);
		Log.log("Alpha: " + alpha + " Alphaperiod " + alphaPeriod, LogCategory.WIDGET);
		// Below the centre the offset is alpha modulo the step, and above it the complement; alpha
		// 33 with step 10 gives 3 below and 7 above.
		if (e2.getY() >= scale(getHeight()) / 2) {
			offset = alpha % angleStep;
		} else {
			offset = (angleStep - (alpha % angleStep));
		}
		// invalidate is posted to the UI thread, where onDraw calls drawWheel with the new offset.
		ThreadPool.postToUiThread(new NoOpTask() {

			@Override
			public void run() {
				rotaryLayout.invalidate();
			}
		});
	}

	@Override
	public void init(final ScreenLayout layout, final Loader loader, final RelativeLayout scrollLayout) {
		// The custom layout draws the wheel on every onDraw and hands each touch to the gesture
		// detector, which is assigned below before the view is added.
		rotaryLayout = new RelativeLayout(scrollLayout.getContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				drawWheel(canvas, offset);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		rotaryLayout.setBackgroundResource(R.drawable.numberpicker);
		gestureListener = new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// Resets the drag state and returns true. onTouchEvent returns that result, so the
				// view keeps receiving the rest of the gesture.
				scrollTotal = 0;
				touchStartTime = new Date().getTime();
				lastTouchTime = new Date().getTime();
				scrollStart = 0;
				scrolling = false;
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				updateScroll(e1, e2);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The fling starts coasting from the speed recorded by the last scroll events.
				startAutoScroll(e2, e2.getY() - e1.getY());
				return true;
			}
		};
		gestureDetector = new GestureDetector(scrollLayout.getContext(), gestureListener);
		applyLayout(rotaryLayout);
		scrollLayout.addView(rotaryLayout);
		super.init(layout, loader, scrollLayout);
	}

	/**
	 * Half the height is computed with integer division before scaling, so a height of 101 gives a
	 * scaled 50.
	 */
	public double getRadius() {
		return scale(getHeight() / 2);
	}

	@Override
	public Widget clone() {
		return null;
	}

	@Override
	public void buildLayout() {
	}

	@Override
	public String toXmlElement(String indent) {
		// Written as a RotaryWheel element, with style and id attributes added only when they are
		// non-empty.
		String value = indent + "<RotaryWheel";
		if (getStyle() != null && getStyle().length() > 0) {
			value += " style=\"" + getStyle() + "\"";
		}
		if (getWidgetId() != null && getWidgetId().length() > 0) {
			value += " id=\"" + getWidgetId() + "\"";
		}
		value += ">\r\n";
		value += toXml(indent + "\t");
		value += getActionValues(indent + "\t");
		value += getEventValue(indent + "\t");
		value += indent + "</RotaryWheel>\r\n";
		return value;
	}
}
