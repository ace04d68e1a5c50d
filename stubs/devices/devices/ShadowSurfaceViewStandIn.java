package devices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in (test code) for a SurfaceView's surface under Robolectric, whose own SurfaceView shadow
 * has none (lockCanvas answers null and the holder's callbacks are never called). Here the surface
 * is created when the view is attached to a window; lockCanvas hands out a canvas on a bitmap of
 * the view's size, and unlockCanvasAndPost shows that bitmap (getShownFrame).
 * Use with @Config(shadows = ShadowSurfaceViewStandIn.class).
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewStandIn extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;
	private Bitmap drawing;
	private volatile Bitmap shown;

	private final FakeSurfaceHolder surface = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			if (view.getWidth() == 0 || view.getHeight() == 0) {
				return null;
			}
			drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			shown = drawing;
		}
	};

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		// Only surfaceCreated is called, on attach; unlike a real SurfaceView, surfaceChanged and
		// surfaceDestroyed never come.
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceCreated(surface);
		}
	}

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return surface;
	}

	/** The bitmap last posted to the surface, or null. */
	public Bitmap getShownFrame() {
		return shown;
	}
}
