/*
 * Parses a picture button from its XML node, builds it in init as either a text ShiftButton or a
 * ShiftImageButton, and writes the same fields back in toXml and toXmlElement. Pictures come from
 * the files folder or from ImageCache through loadBitmap. showBitmap places each picture according
 * to bitmappos and passes it to retainBitmap; recycleBitmaps runs when the view is rebuilt or
 * cleared. Dynamic bitmap and text properties are resolved on a pool thread and applied on the
 * main thread. Attribute events update picture, text, visibility and enabled state.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Node;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.homewidget.WidgetRemoteView;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ResultRunnable;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.shift.ShiftButton;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

/**
 * A button showing a picture (XML elements ImageButton and Button). Without text it is a plain
 * image button; with text the picture sits left, top, right or bottom of the text, or fills the
 * background (bitmappos). A bitmap path of "NONE" means no picture. A press runs the first click
 * action, a long press the "longclick" actions, and holding runs the "timing" actions.
 */
public class ImageButtonWidget extends Widget {

	/**
	 * Null before init and after destroy. Otherwise a ShiftButton when the widget had text at
	 * init, or a ShiftImageButton when it did not.
	 */
	private View view;
	/**
	 * A path under the files folder or one ImageCache resolves; empty and "NONE" both mean no
	 * picture.
	 */
	private String bitmapPath;
	private String pressedBitmapPath;
	/**
	 * top, right, bottom or background; anything else, including null, puts the picture left of
	 * the text, and an image button ignores it.
	 */
	private String bitmapPos;
	private String text;
	private int textSize = 12;
	/**
	 * 0 means that side uses the bitmap's own pixel size.
	 */
	private int imageWidth;
	private int imageHeight;
	private int imagePadding;
	/**
	 * The source text of dynamicBitmapSource, kept for toXml and copyFrom; set it only through
	 * setDynamicBmpPath so the two stay in step.
	 */
	private String dynamicBmpPath;
	private DynamicProperty dynamicBitmapSource;
	private String dynamicTextPath;
	private DynamicProperty dynamicText;

	public ImageButtonWidget() {
	}

	public ImageButtonWidget(Widget parent, Node node) {
		super(parent, node);
		if (XmlUtils.isParsableAs(node, "bitmap", String.class))
			bitmapPath = XmlUtils.getChildText(node, "bitmap");
		if (XmlUtils.isParsableAs(node, "pressedbitmap", String.class))
			pressedBitmapPath = XmlUtils.getChildText(node, "pressedbitmap");
		if (XmlUtils.isParsableAs(node, "bitmappos", String.class))
			bitmapPos = XmlUtils.getChildText(node, "bitmappos");
		if (XmlUtils.isParsableAs(node, "text", String.class))
			text = XmlUtils.getChildText(node, "text");
		// size is read on every parse, so a node without it gets 16, not the field default of 12.
		textSize = XmlUtils.getIntChild(node, "size", 16);
		imageWidth = XmlUtils.getIntChild(node, "imagewidth", 0);
		imageHeight = XmlUtils.getIntChild(node, "imageheight", 0);
		imagePadding = XmlUtils.getIntChild(node, "imagepadding", 0);
		if (XmlUtils.isParsableAs(node, "dynamicbitmap", String.class))
			setDynamicBmpPath(XmlUtils.getChildText(node, "dynamicbitmap"));
		if (XmlUtils.isParsableAs(node, "dynamictext", String.class))
			setDynamicTextPath(XmlUtils.getChildText(node, "dynamictext"));
	}

	@Override
	protected View getView() {
		return view;
	}

	/**
	 * A bound dynamic text also counts, so the widget becomes a text button even while its literal
	 * text is empty.
	 */
	private boolean hasText() {
		return !StringUtils.isEmpty(text) || (dynamicText != null && !dynamicText.isUnbound());
	}

	static boolean isPicture(String path) {
		return !StringUtils.isEmpty(path) && !"NONE".equals(path);
	}

	/**
	 * Puts the bitmap into the view: the image of an image button, or the compound drawable or
	 * background of a text button. null removes the picture.
	 */
	private void showBitmap(Bitmap bitmap) {
		// Before init or after destroy there is no view, and the bitmap is dropped.
		if (view == null)
			return;
		if (bitmap != null)
			retainBitmap(bitmap);
		if (view instanceof ShiftImageButton) {
			((ShiftImageButton) view).setImageBitmap(bitmap);
			return;
		}
		ShiftButton button = (ShiftButton) view;
		if ("background".equals(bitmapPos)) {
			// With background placement, a null bitmap leaves the old background in place, whereas
			// the other placements remove the drawable.
			if (bitmap != null)
				button.setBackground(new BitmapDrawable(button.getResources(), bitmap));
			return;
		}
		Drawable d = null;
		if (bitmap != null) {
			d = new BitmapDrawable(button.getResources(), bitmap);
			// Explicit sizes are scaled for the screen; without them, the bitmap's pixel size is
			// used as it is.
			int w = imageWidth > 0 ? scaleSize(imageWidth) : bitmap.getWidth();
			int h = imageHeight > 0 ? scale(imageHeight) : bitmap.getHeight();
			// Bounds must be set because setCompoundDrawables draws nothing for a drawable without
			// bounds.
			d.setBounds(0, 0, w, h);
		}
		button.setCompoundDrawablePadding(scaleSize(imagePadding));
		if ("top".equals(bitmapPos))
			button.setCompoundDrawables(null, d, null, null);
		else if ("right".equals(bitmapPos))
			button.setCompoundDrawables(null, null, d, null);
		else if ("bottom".equals(bitmapPos))
			button.setCompoundDrawables(null, null, null, d);
		else
			button.setCompoundDrawables(d, null, null, null);
	}

	/**
	 * A picture in the files folder is read from there; other paths (service pictures, the cache)
	 * go through the image cache.
	 */
	static Bitmap loadBitmap(String path) {
		if (!isPicture(path))
			return null;
		// When the path has no file in the files folder, it is handed to ImageCache instead.
		File file = new File(IRControlApplication.getFilePath(path));
		if (!file.exists())
			return ImageCache.loadImage(path);
		try (FileInputStream in = new FileInputStream(file)) {
			// decodeStream returns null for data it cannot decode, so null covers both undecodable
			// files and read errors.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	private void setButtonText(String value) {
		if (view instanceof ShiftButton && value != null)
			((ShiftButton) view).setText(value.replaceAll("\\\\n", "\n"));
	}

	private void loadDynamic() {
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				// Both properties are resolved on the pool thread, and only the results are posted
				// to the main thread.
				final Object bmp = dynamicBitmapSource != null ? ImageCache.resolveRequest(dynamicBitmapSource) : null;
				final Object txt = dynamicText != null ? ImageCache.resolveRequest(dynamicText) : null;
				// A resolved value may be a ready Bitmap or a path string for loadBitmap; any
				// other value gives no picture.
				final Bitmap bitmap = bmp instanceof Bitmap ? (Bitmap) bmp : bmp instanceof String ? loadBitmap((String) bmp) : null;
				ThreadPool.post(new NoOpTask() {
					@Override
					public void run() {
						// A failed load keeps the current picture rather than clearing it.
						if (bitmap != null)
							showBitmap(bitmap);
						// Only String and Integer results become text, and setButtonText ignores
						// them on an image button.
						if (txt instanceof String || txt instanceof Integer)
							setButtonText(txt.toString());
					}
				});
			}
		}, "Load dynamic button content");
	}

	@Override
	public void init(ScreenLayout scaler, Loader env, RelativeLayout layout) {
		super.init(scaler, env, layout);
		// The button type is fixed here; a widget that gains text through setText later keeps its
		// image button until buildLayout runs init again.
		if (hasText()) {
			ShiftButton button = new ShiftButton(this, layout.getContext());
			button.setTransformationMethod(null);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(textSize));
			int color = getTextColorInt();
			// A colour value of 0 falls back to black.
			button.setTextColor(color == 0 ? Color.BLACK : color);
			view = button;
			setButtonText(text);
		} else {
			ShiftImageButton button = new ShiftImageButton(this, layout.getContext());
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setBackgroundColor(Color.TRANSPARENT);
			view = button;
		}
		applyLayout(view);
		// showBitmap needs view to be set, so the picture is loaded only after the view exists.
		showBitmap(loadBitmap(bitmapPath));
		// The pressed picture applies only to image buttons; a text button ignores pressedbitmap.
		if (view instanceof ShiftImageButton && isPicture(pressedBitmapPath)) {
			Bitmap pressed = loadBitmap(pressedBitmapPath);
			retainBitmap(pressed);
			((ShiftImageButton) view).setShiftBitmap(pressed);
		}
		layout.addView(view);

		// A click listener is attached only when findActions reports at least one action.
		if (findActions("", true).length > 0) {
			view.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// Only the first action runs on a press, and dispatchAction lets a subclass
					// change how it runs.
					dispatchAction(getFirstAction());
				}
			});
		}
		if (getActions("longclick").length > 0) {
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					runActions("longclick");
					// Returning true consumes the long press, so the click action does not also
					// fire.
					return true;
				}
			});
		}
		attachTouchTiming(view);
		if (!isEnabled())
			view.setEnabled(false);
		// Unbound dynamic properties start no pool task.
		if ((dynamicBitmapSource != null && !dynamicBitmapSource.isUnbound()) || (dynamicText != null && !dynamicText.isUnbound()))
			loadDynamic();

		// onStart is skipped when there is no loader or the loader was cancelled.
		if (env != null && !env.isCancelled())
			onStart();
	}

	/**
	 * Runs the action chosen for a press; subclasses may substitute it through getFirstAction.
	 */
	protected void dispatchAction(Action action) {
		runAction(action);
	}

	@Override
	protected void onAttributeChanged(OnEvent.EventAttribute attribute) {
		// The event may arrive on any thread, so the change is posted to the main looper, and the
		// attribute travels with the runnable through ResultRunnable.
		new Handler(Looper.getMainLooper()).post(new ResultRunnable<OnEvent.EventAttribute>(attribute) {
			@Override
			public void run() {
				OnEvent.EventAttribute attr = getValue();
				if ("bitmap".equals(attr.getId())) {
					setBitmap(attr.getValue());
				} else if ("text".equals(attr.getId())) {
					setText(attr.getValue());
				} else if ("visible".equals(attr.getId())) {
					// Any value other than exactly "true" hides or disables, including "True".
					setVisible("true".equals(attr.getValue()));
				} else if ("enabled".equals(attr.getId())) {
					setEnabled("true".equals(attr.getValue()));
				}
			}
		});
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// With noMargins set, the view's own visibility is left as it is and only the widget state
		// changes.
		if (view != null && !noMargins)
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (view != null)
			view.setEnabled(enabled);
	}

	/**
	 * Sets the picture and shows it in an existing view (on the main thread).
	 */
	public void setBitmap(final String path) {
		// The path is stored even without a view, so a later init uses it.
		this.bitmapPath = path;
		if (view != null) {
			ThreadPool.post(new NoOpTask() {
				@Override
				public void run() {
					showBitmap(loadBitmap(path));
				}
			});
		}
	}

	public void clearImage() {
		showBitmap(null);
		recycleBitmaps();
	}

	public String getBitmapPath() {
		return bitmapPath;
	}

	public void setBitmapPath(String bitmapPath) {
		// Unlike setBitmap, this only stores the path; the view changes at the next init.
		this.bitmapPath = bitmapPath;
	}

	public String getPressedBitmapPath() {
		return pressedBitmapPath;
	}

	public void setPressedBitmap(String pressedBitmapPath) {
		this.pressedBitmapPath = pressedBitmapPath;
	}

	public String getBitmapPos() {
		return bitmapPos;
	}

	public void setBitmapPos(String bitmapPos) {
		this.bitmapPos = bitmapPos;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// A text button's label changes at once; on an image button only the stored value changes.
		this.text = text;
		setButtonText(text);
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		if (view instanceof ShiftButton)
			((ShiftButton) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(textSize));
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		// Takes effect the next time showBitmap runs.
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public int getImagePadding() {
		return imagePadding;
	}

	public void setImagePadding(int imagePadding) {
		this.imagePadding = imagePadding;
	}

	public String getDynamicBmpPath() {
		return dynamicBmpPath;
	}

	public void setDynamicBmpPath(String dynamicBmpPath) {
		this.dynamicBmpPath = dynamicBmpPath;
		// An empty path clears the property; any other path replaces the earlier property with a
		// new one.
		dynamicBitmapSource = StringUtils.isEmpty(dynamicBmpPath) ? null : new DynamicProperty(dynamicBmpPath);
	}

	public DynamicProperty getDynamicBitmapSource() {
		return dynamicBitmapSource;
	}

	public String getDynamicTextPath() {
		return dynamicTextPath;
	}

	public void setDynamicTextPath(String dynamicTextPath) {
		this.dynamicTextPath = dynamicTextPath;
		dynamicText = StringUtils.isEmpty(dynamicTextPath) ? null : new DynamicProperty(dynamicTextPath);
	}

	public DynamicProperty getDynamicText() {
		return dynamicText;
	}

	@Override
	public void buildLayout() {
		if (view != null) {
			// The old parent is reused, because init adds the rebuilt view to the layout it is
			// given.
			RelativeLayout parent = (RelativeLayout) view.getParent();
			parent.removeView(view);
			view = null;
			// Bitmaps are released after the view is removed and before init loads them again.
			recycleBitmaps();
			init(getScaler(), getEnvironment(), parent);
		}
	}

	@Override
	public void destroy() {
		if (view != null) {
			if (view.getParent() instanceof RelativeLayout)
				((RelativeLayout) view.getParent()).removeView(view);
			// init only ever creates these two types, so any view that is not a ShiftImageButton
			// is a ShiftButton.
			if (view instanceof ShiftImageButton)
				((ShiftImageButton) view).clear();
			else
				((ShiftButton) view).clear();
			view = null;
		}
		super.destroy();
	}

	@Override
	public RemoteViews buildRemoteViews(WidgetRemoteView remoteView, Point size) {
		super.buildRemoteViews(remoteView, size);
		// Bitmaps from an earlier build are released before a fresh one is loaded for the remote
		// views.
		recycleBitmaps();
		Bitmap bitmap = loadBitmap(bitmapPath);
		RemoteViews views;
		// The text layout is used only when there is no picture and the static text is set;
		// dynamic text is not consulted here.
		if (bitmap == null && !StringUtils.isEmpty(text)) {
			views = new RemoteViews(remoteView.getComponent().getPackageName(), R.xml.button_layout);
			applyRemoteLayout(views, R.id.btnWidget, size);
			views.setTextViewText(R.id.btnWidget, text);
			// The size is 1.5 times the raw value and skips the widget's own scaling; for example,
			// size 16 gives 24 px.
			views.setTextViewTextSize(R.id.btnWidget, TypedValue.COMPLEX_UNIT_PX, 1.5f * textSize);
			int color = getTextColorInt();
			views.setInt(R.id.btnWidget, "setTextColor", color == 0 ? Color.BLACK : color);
		} else {
			views = new RemoteViews(remoteView.getComponent().getPackageName(), R.xml.imagebutton_layout);
			applyRemoteLayout(views, R.id.btnWidget, size);
			if (bitmap != null) {
				// Retained so that a later build, clearImage or buildLayout can release it.
				retainBitmap(bitmap);
				views.setImageViewBitmap(R.id.btnWidget, bitmap);
			}
		}
		return views;
	}

	@Override
	public void copyFrom(Widget source) {
		super.copyFrom(source);
		if (source instanceof ImageButtonWidget) {
			ImageButtonWidget other = (ImageButtonWidget) source;
			// Plain fields are copied directly, while the dynamic paths go through their setters
			// so the copy gets its own DynamicProperty objects.
			bitmapPath = other.bitmapPath;
			pressedBitmapPath = other.pressedBitmapPath;
			bitmapPos = other.bitmapPos;
			text = other.text;
			textSize = other.textSize;
			imageWidth = other.imageWidth;
			imageHeight = other.imageHeight;
			imagePadding = other.imagePadding;
			setDynamicBmpPath(other.dynamicBmpPath);
			setDynamicTextPath(other.dynamicTextPath);
		}
	}

	@Override
	public ImageButtonWidget clone() {
		// The new instance has no view; copyFrom copies only the configuration.
		ImageButtonWidget result = new ImageButtonWidget();
		result.copyFrom(this);
		return result;
	}

	@Override
	public String[] getTriggerNames() {
		return new String[] { "click", "longclick", "timing", "onrefresh", "onstart" };
	}

	@Override
	public String getTypeName() {
		return "Image Button";
	}

	@Override
	public String getDefaultTrigger() {
		return "click";
	}

	@Override
	public String getSuffix() {
		if (!StringUtils.isEmpty(text))
			return text;
		// Used as a label: the text first, then the widget id, then the bitmap path, which may be
		// null.
		return StringUtils.isEmpty(getWidgetId()) ? bitmapPath : getWidgetId();
	}

	@Override
	public String toXml(String indent) {
		String xml = super.toXml(indent);
		// bitmap is written whenever it is not null, so "NONE" and an empty path stay in the XML.
		if (bitmapPath != null)
			xml += indent + "<bitmap>" + bitmapPath + "</bitmap>\r\n";
		if (!StringUtils.isEmpty(pressedBitmapPath))
			xml += indent + "<pressedbitmap>" + pressedBitmapPath + "</pressedbitmap>\r\n";
		if (!StringUtils.isEmpty(bitmapPos))
			xml += indent + "<bitmappos>" + bitmapPos + "</bitmappos>\r\n";
		// Only the text value goes through XmlUtils.escapeXml.
		if (!StringUtils.isEmpty(text))
			xml += indent + "<text>" + XmlUtils.escapeXml(text) + "</text>\r\n";
		// size is always written, even at its default value.
		xml += indent + "<size>" + textSize + "</size>\r\n";
		if (imageWidth != 0)
			xml += indent + "<imagewidth>" + imageWidth + "</imagewidth>\r\n";
		if (imageHeight != 0)
			xml += indent + "<imageheight>" + imageHeight + "</imageheight>\r\n";
		if (imagePadding != 0)
			xml += indent + "<imagepadding>" + imagePadding + "</imagepadding>\r\n";
		if (!StringUtils.isEmpty(dynamicBmpPath))
			xml += indent + "<dynamicbitmap>" + dynamicBmpPath + "</dynamicbitmap>\r\n";
		if (!StringUtils.isEmpty(dynamicTextPath))
			xml += indent + "<dynamictext>" + dynamicTextPath + "</dynamictext>\r\n";
		return xml;
	}

	@Override
	public String toXmlElement(String indent) {
		// The element is always written as ImageButton.
		String xml = indent + "<ImageButton";
		if (getStyle() != null && getStyle().length() > 0)
			xml += " style=\"" + getStyle() + "\"";
		if (getWidgetId() != null && getWidgetId().length() > 0)
			xml += " id=\"" + getWidgetId() + "\"";
		xml += ">\r\n";
		// Children are indented one tab deeper, with the actions and the event following the
		// fields.
		xml += toXml(indent + "\t");
		xml += getActionValues(indent + "\t");
		xml += getEventValue(indent + "\t");
		xml += indent + "</ImageButton>\r\n";
		return xml;
	}
}
