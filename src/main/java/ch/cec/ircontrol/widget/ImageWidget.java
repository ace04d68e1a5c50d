/*
 * Shows one picture in an ImageView that init adds to the given RelativeLayout. The constructor
 * reads the bitmap, stretch and dynamicbitmap child elements, and toXml writes the same elements
 * back. init first shows the static path synchronously. If a bound dynamic source exists, it then
 * resolves that source on the thread pool and posts any bitmap it gets back to the view, which
 * replaces the static picture. buildLayout discards the view and runs init again. buildRemoteViews
 * renders only the static path for a home-screen widget.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.homewidget.WidgetRemoteView;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * A picture on the page (XML element ImageView). The picture is a file path or "NONE"; a bound
 * dynamic bitmap expression takes its place once it resolves to a file path or a bitmap.
 * stretch fills the widget bounds, otherwise the picture is fitted and centred.
 */
public class ImageWidget extends Widget {

	private ImageView imageView;
	private String bitmapPath;
	private boolean stretch;
	private String dynamicBitmapName;
	private DynamicProperty dynamicBitmapSource;

	public ImageWidget() {
	}

	public ImageWidget(Widget parent, Node node) {
		super(parent, node);
		// Each child element is read only when present and readable as text; otherwise the
		// defaults stay: a null path, no stretch and no dynamic source.
		if (XmlUtils.isParsableAs(node, "bitmap", String.class))
			bitmapPath = XmlUtils.getChildText(node, "bitmap");
		if (XmlUtils.isParsableAs(node, "stretch", String.class))
			stretch = "true".equals(XmlUtils.getChildText(node, "stretch"));
		if (XmlUtils.isParsableAs(node, "dynamicbitmap", String.class))
			setDynamicBitmapName(XmlUtils.getChildText(node, "dynamicbitmap"));
	}

	public ImageView getImageView() {
		return imageView;
	}

	@Override
	protected View getView() {
		return imageView;
	}

	public String getBitmapPath() {
		return bitmapPath;
	}

	/**
	 * Only stores the path; the view picks it up at the next init or setBitmapPathAndLoad.
	 */
	public void setBitmapPath(String bitmapPath) {
		this.bitmapPath = bitmapPath;
	}

	/**
	 * Stores the path and shows the picture at once in the existing view.
	 */
	public void setBitmapPathAndLoad(String bitmapPath) {
		this.bitmapPath = bitmapPath;
		// Before init there is no view, so this then only stores the path.
		loadBitmap();
	}

	public boolean isStretch() {
		return stretch;
	}

	public void setStretch(boolean stretch) {
		this.stretch = stretch;
	}

	public String getDynamicBitmapName() {
		return dynamicBitmapName;
	}

	public void setDynamicBitmapName(String dynamicBitmapName) {
		this.dynamicBitmapName = dynamicBitmapName;
		// A null or empty name clears the source, so init skips the dynamic load; any other name
		// builds a fresh DynamicProperty and replaces the previous one.
		dynamicBitmapSource = StringUtils.isEmpty(dynamicBitmapName) ? null : new DynamicProperty(dynamicBitmapName);
	}

	public DynamicProperty getDynamicBitmapSource() {
		return dynamicBitmapSource;
	}

	public void setImageResource(int resId) {
		// Before init or after destroy there is no view, and the call is ignored.
		if (imageView != null)
			imageView.setImageResource(resId);
	}

	private void showBitmap(Bitmap bitmap) {
		if (imageView == null || bitmap == null)
			return;
		// Every bitmap shown is handed to retainBitmap; buildLayout and buildRemoteViews call
		// recycleBitmaps before they show new ones.
		retainBitmap(bitmap);
		// FIT_XY fills the view bounds and ignores the aspect ratio; FIT_CENTER keeps the ratio
		// and centres the picture inside the bounds.
		imageView.setScaleType(stretch ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * "NONE", an empty path or a missing file leave the view without a picture.
	 */
	private void loadBitmap() {
		if (imageView == null)
			return;
		if (!ImageButtonWidget.isPicture(bitmapPath)) {
			// Clearing the drawable matters on a reload: without it, a picture shown earlier would
			// stay after the path changes to one that is not a picture.
			imageView.setImageDrawable(null);
			return;
		}
		showBitmap(ImageButtonWidget.loadBitmap(bitmapPath));
	}

	private void loadDynamicBitmap() {
		// Resolving and decoding run on a pool thread; only the view update is posted back through
		// ThreadPool.post.
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				final Object resolved = ImageCache.resolveRequest(dynamicBitmapSource);
				// The resolved value is either a ready Bitmap or a file path, which is decoded
				// like the static picture; any other value, including null, gives no bitmap.
				final Bitmap bitmap = resolved instanceof Bitmap ? (Bitmap) resolved
						: resolved instanceof String ? ImageButtonWidget.loadBitmap((String) resolved) : null;
				// When nothing resolves, the static picture that init showed stays in place.
				if (bitmap != null) {
					ThreadPool.post(new NoOpTask() {
						@Override
						public void run() {
							// showBitmap reads imageView when the post runs, so nothing happens if
							// destroy has cleared the field in the meantime.
							showBitmap(bitmap);
						}
					});
				}
			}
		}, "Load dynamic image");
	}

	@Override
	public void init(ScreenLayout scaler, Loader env, RelativeLayout layout) {
		// super.init runs first; buildLayout later passes getScaler() and getEnvironment() back
		// into this method.
		super.init(scaler, env, layout);
		imageView = new ImageView(layout.getContext());
		applyLayout(imageView);
		// The static picture goes in first, because the dynamic load only finishes later on
		// another thread.
		loadBitmap();
		// An unbound source has nothing to resolve, so no pool task is started for it.
		if (dynamicBitmapSource != null && !dynamicBitmapSource.isUnbound())
			loadDynamicBitmap();
		layout.addView(imageView);

		// A click listener is attached only when actions exist for the empty trigger "", so an
		// image without such actions takes no clicks.
		if (findActions("", true).length > 0) {
			imageView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					runActions("");
				}
			});
		}
		attachTouchTiming(imageView);

		// onStart runs only when an environment is given and its loading has not been cancelled.
		if (env != null && !env.isCancelled())
			onStart();
	}

	@Override
	public void buildLayout() {
		if (imageView != null) {
			// Precondition: the view is still attached to a RelativeLayout, which becomes the
			// layout that init rebuilds into.
			RelativeLayout parent = (RelativeLayout) imageView.getParent();
			parent.removeView(imageView);
			// The field is cleared before init so that init creates a new view instead of reusing
			// the removed one.
			imageView = null;
			recycleBitmaps();
			init(getScaler(), getEnvironment(), parent);
		}
	}

	@Override
	public void destroy() {
		// The view is detached only if its parent is a RelativeLayout, so a view that was never
		// attached is left alone.
		if (imageView != null && imageView.getParent() instanceof RelativeLayout)
			((RelativeLayout) imageView.getParent()).removeView(imageView);
		imageView = null;
		super.destroy();
	}

	@Override
	public RemoteViews buildRemoteViews(WidgetRemoteView remoteView, Point size) {
		super.buildRemoteViews(remoteView, size);
		// Bitmaps retained by an earlier build are released before a new one is loaded for this
		// build.
		recycleBitmaps();
		// Reuses the image button layout and its btnWidget view for images.
		RemoteViews views = new RemoteViews(remoteView.getComponent().getPackageName(), R.xml.imagebutton_layout);
		applyRemoteLayout(views, R.id.btnWidget, size);
		// Only the static path is used here; the dynamic source is never resolved for remote
		// views.
		Bitmap bitmap = ImageButtonWidget.loadBitmap(bitmapPath);
		if (bitmap != null) {
			retainBitmap(bitmap);
			views.setImageViewBitmap(R.id.btnWidget, bitmap);
		}
		return views;
	}

	@Override
	public void copyFrom(Widget source) {
		super.copyFrom(source);
		if (source instanceof ImageWidget) {
			ImageWidget other = (ImageWidget) source;
			bitmapPath = other.bitmapPath;
			stretch = other.stretch;
			// Goes through the setter so the copy gets its own DynamicProperty instead of sharing
			// the source's.
			setDynamicBitmapName(other.dynamicBitmapName);
		}
	}

	@Override
	public ImageWidget clone() {
		// Builds the copy with the no-argument constructor and copyFrom, so it starts without a
		// view.
		ImageWidget result = new ImageWidget();
		result.copyFrom(this);
		return result;
	}

	@Override
	public String[] getTriggerNames() {
		return new String[] { "click", "timing", "onrefresh", "onstart" };
	}

	@Override
	public String getTypeName() {
		return "Image";
	}

	@Override
	public String getSuffix() {
		// Falls back to the path when there is no id; for example, an empty id and the path
		// "img/tv.png" give "img/tv.png".
		return StringUtils.isEmpty(getWidgetId()) ? bitmapPath : getWidgetId();
	}

	@Override
	public String toXml(String indent) {
		String xml = super.toXml(indent);
		// Each element is written only when it differs from the constructor's default, so reading
		// the XML back gives the same values.
		if (bitmapPath != null)
			xml += indent + "<bitmap>" + bitmapPath + "</bitmap>\r\n";
		if (stretch)
			xml += indent + "<stretch>true</stretch>\r\n";
		if (!StringUtils.isEmpty(dynamicBitmapName))
			xml += indent + "<dynamicbitmap>" + dynamicBitmapName + "</dynamicbitmap>\r\n";
		return xml;
	}

	@Override
	public String toXmlElement(String indent) {
		String xml = indent + "<ImageView";
		if (getStyle() != null && getStyle().length() > 0)
			xml += " style=\"" + getStyle() + "\"";
		if (getWidgetId() != null && getWidgetId().length() > 0)
			xml += " id=\"" + getWidgetId() + "\"";
		xml += ">\r\n";
		// Child elements, then actions, then the event go one tab deeper than the opening tag.
		xml += toXml(indent + "\t");
		xml += getActionValues(indent + "\t");
		xml += getEventValue(indent + "\t");
		xml += indent + "</ImageView>\r\n";
		return xml;
	}
}
