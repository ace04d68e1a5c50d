/*
 * Shows a two-pane browser for a player system found by name: init looks up the gateway and, for
 * service "TuneIn" or "UPnP", builds a root node on a pool thread, then calls populate on the UI
 * thread. populate lays out a left column of toggles, one per container child, and a scroll view
 * on the right whose inner layout holds the item rows. Checking a toggle, or tapping a container
 * row, resolves that node off the UI thread, and showItems then replaces the rows with its
 * children. Tapped rows record the selection so the back listener given to the main activity can
 * step up; audio and UPnP rows start playback.
 */
package ch.cec.ircontrol.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.PageView;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.ArtworkRequest;
import ch.cec.ircontrol.api.request.GenericRequest;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.AudioItem;
import ch.cec.ircontrol.browse.ContainerNode;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.MenuNode;
import ch.cec.ircontrol.browse.RootDirectory;
import ch.cec.ircontrol.browse.TextNode;
import ch.cec.ircontrol.browse.UpnpItem;
import ch.cec.ircontrol.browse.UpnpRoot;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.upnp.MediaItem;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Widget that browses the TuneIn or UPnP menu tree of a player system.
 */
public class BrowserViewer extends Widget {

	private ArrayList<BrowserItemView> items = new ArrayList<BrowserItemView>();
	/**
	 * Gateway name looked up in DeviceStore by init.
	 */
	private String systemName;
	/**
	 * Picks the root to load; only "TuneIn" and "UPnP" load anything, any other value leaves the
	 * widget empty.
	 */
	private String serviceName;
	/**
	 * Package-private because TuneInLoader reads it to fetch the radio root; null when no gateway
	 * matches systemName.
	 */
	BluesoundSystem device;
	private RelativeLayout rootLayout;
	/**
	 * Given to the main activity only while a step up is possible; passing null through
	 * updateBackButton removes it.
	 */
	private View.OnClickListener backClickListener;
	/**
	 * Node of the last tapped row; the back listener walks up from here.
	 */
	private MenuNode selected;
	private ScrollView scrollView;
	/**
	 * Created by populate, so showItems and row taps only work after populate has run.
	 */
	private RelativeLayout itemContainer;

	/**
	 * Both children are optional; when absent the field stays null and init loads nothing.
	 */
	public BrowserViewer(Widget parent, Node xml) {
		super(parent, xml);
		if (XmlUtils.isParsableAs(xml, "system", String.class))
			systemName = XmlUtils.getChildText(xml, "system");
		if (XmlUtils.isParsableAs(xml, "service", String.class))
			serviceName = XmlUtils.getChildText(xml, "service");

	}

	/**
	 * Used by clone, which fills the fields through copyFrom.
	 */
	public BrowserViewer() {
		super();
	}

	/**
	 * Must run on the UI thread. Only ContainerNode children get a toggle, and pos counts toggles
	 * only, so skipped nodes leave no gap. Each toggle is scale(102) tall but placed every
	 * scale(100), so neighbours overlap by about scale(2): the third toggle starts at scale(200)
	 * and ends near scale(302).
	 */
	void populate(RelativeLayout nowPlayingView, MenuNode lastElement) {
		MenuNode[] menuItems = lastElement.getChildren();
		final ArrayList<ToggleButton> toggles = new ArrayList<ToggleButton>();
		int pos = 0;
		RelativeLayout.LayoutParams parms;
		for (final MenuNode menuItem : menuItems) {
			if (menuItem instanceof ContainerNode) {
				parms = new RelativeLayout.LayoutParams(scaleSize(300), scale(102));
				parms.setMargins(0, scale(100) * pos, 0, 0);
				String title = menuItem.getTitle();
				String image = menuItem.getImage();

				final BrowserToggle toggle = new BrowserToggle(nowPlayingView.getContext());
				toggle.loadIcon(menuItem);
				toggle.setText(title);
				toggle.setTextColor(parseColor("black"));
				toggle.setLayoutParams(parms);
				// Leaves room on the left for the icon that onDraw paints once loadIcon has
				// fetched it.
				if (image != null) {
					toggle.setPadding(scaleSize(80), 0, 0, 0);
				}
				toggles.add(toggle);
				nowPlayingView.addView(toggle);
				// Acts like a radio group: checking one toggle unchecks every other checked one,
				// and unchecking triggers nothing. bringToFront lets the selected toggle draw its
				// overlapping border above its neighbours.
				toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							buttonView.bringToFront();
							toggle.resolveAndOpen();
							for (ToggleButton other : toggles) {
								if (!other.equals(buttonView) && other.isChecked()) {
									other.setChecked(false);
								}
							}
						}
					}
				});
				pos++;
			}
		}
		parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Starts two units left of the toggle width of 300, so the list slightly overlaps the
		// toggle column.
		parms.setMargins(scaleSize(298), 0, 0, 0);
		scrollView = new ScrollView(nowPlayingView.getContext());
		scrollView.setLayoutParams(parms);
		scrollView.setPadding(0, 0, 0, 0);
		nowPlayingView.addView(scrollView);

		parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		parms.setMargins(0, 0, 0, 0);

		// Rows are positioned inside this layout by top margins set in showItems.
		itemContainer = new RelativeLayout(scrollView.getContext());
		itemContainer.setLayoutParams(parms);
		scrollView.addView(itemContainer);
	}

	/**
	 * Left-column button for one container node; it draws its own artwork on top of the normal
	 * toggle drawing.
	 */
	private class BrowserToggle extends ToggleButton {

		private MenuNode item;
		private Bitmap icon;

		public BrowserToggle(Context context) {
			super(context);
			// With null on and off texts ToggleButton keeps the title set by populate instead of
			// swapping in state labels; null transformation keeps the title's case as given.
			this.setTextOn(null);
			this.setTextOff(null);
			this.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			this.setTransformationMethod(null);
			this.setBackgroundResource(R.drawable.togglebutton);
			this.setPadding(scaleSize(20), 0, 0, 0);
			// Size is in raw pixels, already scaled by scaleFloat.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(16));
		}

		/**
		 * item.getKind() runs on a pool thread first, since it may block while the node resolves;
		 * the children are shown afterwards through postToUiThread. This list is shown in
		 * rootLayout, while item taps use itemContainer.
		 */
		public void resolveAndOpen() {
			ThreadPool.execute(new NoOpTask() {

				@Override
				public void run() {
					item.getKind();
					ThreadPool.postToUiThread(new NoOpTask() {

						@Override
						public void run() {
							getViewer().showItems(item.getChildren(), rootLayout);
						}
					});
				}
			}, "Resolve Browsable Object");
		}

		/**
		 * Also sets item, which resolveAndOpen reads later, so this must be called before the
		 * toggle can be checked. When the node has no image, icon stays null and onDraw paints
		 * nothing extra.
		 */
		public void loadIcon(MenuNode menuItem) {

			item = menuItem;
			ThreadPool.execute(new NoOpTask() {

				@Override
				public void run() {
					final String image = item.getImage();

					if (image != null) {
						final ArtworkRequest req = new ArtworkRequest(image);
						device.getFirstActiveGateway().sendCommand(req);
						// icon is written on the pool thread; the posted requestLayout makes the
						// view lay out and draw again with it.
						icon = req.getBitmap();
						ThreadPool.postToUiThread(new NoOpTask() {

							@Override
							public void run() {
								requestLayout();
							}
						});
					}
				}
			}, "Load UPnP Icon");
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (icon != null) {
				Paint paint = new Paint();
				// Fits the icon to 80 units tall: a 160-high bitmap gives factor 0.5, and the
				// offset 10 / 0.5 = 20 in scaled space lands at 10,10 on the canvas.
				float factor = 80.0f / icon.getHeight();
				canvas.scale(factor, factor);
				canvas.drawBitmap(icon, 10.0f / factor, 10.0f / factor, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A checked toggle swallows touches, so tapping it again cannot uncheck it; it stays
			// selected until another toggle is checked.
			if (this.isChecked()) {
				return true;
			} else {
				return super.onTouchEvent(event);
			}
		}

		final BrowserViewer getViewer() {
			return BrowserViewer.this;
		}
	}

	/**
	 * One row in the right-hand list; its layout depends on the node type, and releasing a tap on
	 * it acts on the node.
	 */
	private class BrowserItemView extends RelativeLayout {

		private MenuNode item;
		private ImageView thumbnail;

		public BrowserItemView(Context context, final MenuNode menuItem) {
			super(context);
			item = menuItem;
			this.setBackgroundResource(R.drawable.togglebutton);
			// A thumbnail is added only for a non-empty image reference; the text margins below
			// shift right to match.
			if (menuItem.getImage() != null && menuItem.getImage().length() > 0) {
				LayoutParams parms = new RelativeLayout.LayoutParams(scaleSize(96), scale(96));
				parms.setMargins(scaleSize(3), scale(2), scaleSize(2), 0);
				thumbnail = new ImageView(this.getContext());
				thumbnail.setPadding(0, 0, 0, 0);
				thumbnail.setLayoutParams(parms);
				ThreadPool.execute(new NoOpTask() {

					@Override
					public void run() throws UnsupportedEncodingException {
						ArtworkRequest req = new ArtworkRequest(item.getImage());
						// Cache key is "/" plus the URL-encoded image URL, the same key used when
						// storing below.
						final Bitmap cached = ImageCache.loadImage("/" + URLEncoder.encode(req.getImageUrl(), "UTF-8"));
						if (cached != null) {
							ThreadPool.postToUiThread(new NoOpTask() {
								
								@Override
								public void run() {
									thumbnail.setImageBitmap(cached);
								}
							});
						} else {

							// On a cache miss the artwork is fetched through the selected gateway;
							// the bitmap is set and stored on the UI thread, and a null result is
							// not cached, so a later row tries again.
							device.getSelectedGateway().sendCommand(req);
							final ArtworkRequest req2 = req;
							ThreadPool.postToUiThread(new NoOpTask() {

								@Override
								public void run() {

									thumbnail.setImageBitmap(req2.getBitmap());
									if (req2.getBitmap() != null) {
										try {
											ImageCache.storeBitmap("/" + URLEncoder.encode(req2.getImageUrl(), "UTF-8"),
													req2.getBitmap());
										} catch (UnsupportedEncodingException e) {
										}
									}
								}
							});
						}
					}
				}, "Load Image");
				// Added at once; its bitmap arrives later from the pool thread.
				this.addView(thumbnail);
			}
			LayoutParams parms;
			TextView text;
			float textSize;
			String textContent;
			// Two lines: main text at the top, subtext below at scale(40); the subtext is finished
			// by the shared steps after the branches.
			if (menuItem instanceof AudioItem) {
				AudioItem audioNode = (AudioItem) menuItem;
				parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parms.setMargins(scaleSize(110), scale(6), 0, 0);
				text = new TextView(this.getContext());
				text.setText(audioNode.getText());
				text.setLayoutParams(parms);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(18));
				text.setTextColor(parseColor("black"));
				this.addView(text);

				parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parms.setMargins(scaleSize(110), scale(40), 0, 0);
				text = new TextView(this.getContext());
				textContent = audioNode.getSubtext();
				textSize = scaleFloat(16);
			} else if (menuItem instanceof TextNode) {
				TextNode textNode = (TextNode) menuItem;
				parms = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				parms.setMargins(scaleSize(2), scale(2), scaleSize(2), scale(2));
				RelativeLayout div = new RelativeLayout(this.getContext());
				div.setPadding(0, 0, 0, 0);
				div.setLayoutParams(parms);
				div.setBackgroundColor(parseColor("#2080FF"));
				this.addView(div);
				parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if (menuItem.getImage() != null && menuItem.getImage().length() > 0) {
					parms.setMargins(scaleSize(106), scale(20), 0, 0);
				} else {
					parms.setMargins(scaleSize(13), scale(30), 0, 0);
				}
				text = new TextView(this.getContext());
				text.setText(textNode.getTitle());
				text.setLayoutParams(parms);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(18));
				text.setTextColor(parseColor("black"));
				div.addView(text);
				return;

			} else if (menuItem instanceof ContainerNode) {
				parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if (menuItem.getImage() != null && menuItem.getImage().length() > 0) {
					parms.setMargins(scaleSize(110), scale(20), 0, 0);
				} else {
					parms.setMargins(scaleSize(13), scale(20), 0, 0);
				}
				text = new TextView(this.getContext());
				textContent = menuItem.getTitle();
				textSize = scaleFloat(16);
			} else if (menuItem instanceof UpnpItem) {
				UpnpItem item = (UpnpItem) menuItem;
				parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parms.setMargins(scaleSize(110), scale(6), 0, 0);
				text = new TextView(this.getContext());
				text.setText(item.getTitle());
				text.setLayoutParams(parms);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(18));
				text.setTextColor(parseColor("black"));
				this.addView(text);

				parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parms.setMargins(scaleSize(110), scale(40), 0, 0);
				text = new TextView(this.getContext());
				text.setText(item.getInfo());
				text.setLayoutParams(parms);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(18));
				text.setTextColor(parseColor("black"));
				this.addView(text);
				return;
			} else {
				return;
			}
			// Shared finishing steps for the AudioItem subtext and the ContainerNode title.
			text.setText(textContent);
			text.setLayoutParams(parms);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			text.setTextColor(parseColor("black"));
			this.addView(text);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Down shows the pressed state and up acts; every other action, including move and
			// cancel, clears it. Returning true for all of them keeps the up event coming to this
			// view.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.setPressed(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				selected = item;
				// Back is offered whenever the tapped node has a parent.
				updateBackButton(selected.getParent() != null);

				this.setPressed(false);
				if (item instanceof AudioItem) {
					itemContainer.playSoundEffect(SoundEffectConstants.CLICK);
					((AudioItem) item).play();
				} else if (item instanceof ContainerNode) {
					itemContainer.playSoundEffect(SoundEffectConstants.CLICK);
					ThreadPool.execute(new NoOpTask() {

						@Override
						public void run() {
							item.getKind();
							ThreadPool.postToUiThread(new NoOpTask() {

								@Override
								public void run() {
									getViewer().showItems(item.getChildren(), itemContainer);
								}
							});
						}
					}, "Load TuneIn List");
				} else if (item instanceof UpnpItem) {
					final MediaItem media = ((UpnpItem) item).getItem();
					ThreadPool.execute(new NoOpTask() {

						@Override
						public void run() {
							// Plays the first resource of the media item, with playnow "-1" and
							// where "last".
							GenericRequest req = new GenericRequest("Play");
							req.addParam("playnow", "-1");
							req.addParam("where", "last");
							req.addParam("url", media.getFirstResource().getUri());
							device.getFirstActiveGateway().sendCommand(req);

						}
					}, "Start UPnP Stream");

				}
			} else {
				this.setPressed(false);
			}
			return true;
		}

		final BrowserViewer getViewer() {
			return BrowserViewer.this;
		}
	}

	/**
	 * Fills itemContainer in every case; the container argument only supplies the Context. Unlike
	 * populate it adds a row for every node type, placed every scale(100), so five nodes put the
	 * last row at scale(400). The scroll position then goes back to the top.
	 */
	private void showItems(MenuNode[] items, RelativeLayout container) {
		itemContainer.removeAllViews();
		this.items.clear();
		int pos = 0;
		for (final MenuNode menuItem : items) {
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, scale(102));
			parms.setMargins(0, scale(100) * pos, 0, 0);
			RelativeLayout view = new BrowserItemView(container.getContext(), menuItem);
			view.setLayoutParams(parms);
			view.setPadding(0, 0, 0, 0);
			itemContainer.addView(view);
			pos++;
		}
		scrollView.setScrollY(0);
	}

	private void updateBackButton(boolean enabled) {
		// Sets the main activity's back handler, or clears it with null.
		PageView mainActivity = IRControlApplication.getCurrentMainActivity();
		mainActivity.setBackClickListener(enabled ? backClickListener : null);
	}

	@Override
	public void init(ScreenLayout parent, Loader appCompatActivity, final RelativeLayout nowPlayingView) {
		super.init(parent, appCompatActivity, nowPlayingView);
		// Kept so toggles can pass it to showItems.
		this.rootLayout = nowPlayingView;
		// The cast assumes the gateway found under systemName is a BluesoundSystem.
		this.device = (BluesoundSystem) DeviceStore.getInstance().findGateway(systemName);
		if (device != null && "TuneIn".equals(serviceName)) {
			ThreadPool.execute(new TuneInLoader(this, nowPlayingView), "Load TuneIn Browser main");
		}
		if (device != null && "UPnP".equals(serviceName)) {
			ThreadPool.execute(new NoOpTask() {

				@Override
				public void run() {
					// Building UpnpRoot may block, so it runs on a pool thread; populate then runs
					// through postToUiThread.
					final MenuNode node = new UpnpRoot(device, null);
					ThreadPool.postToUiThread(new NoOpTask() {

						@Override
						public void run() {
							try {
								populate(nowPlayingView, node);
							} catch (Exception ex) {
								Log.logThrowable("Error while load UPnP Browser", LogCategory.GATEWAYCOMM, ex);
							}
						}
					});
				}
			}, "Load UPnP Browser main");
		}
		// steps one level up in the browse tree
		backClickListener = new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View view) {
				// selected's parent holds the list selected was tapped in, so showing its children
				// goes back one level; selected then moves up. Example: root R (a RootDirectory),
				// toggle A, tapped row B: back shows A's children and sets selected to A, whose
				// parent R turns back off.
				if (selected.getParent() != null) {
					showItems(selected.getParent().getChildren(), itemContainer);
					selected = selected.getParent();
					if (selected.getParent() instanceof RootDirectory) {
						updateBackButton(false);
					}
				} else {
					updateBackButton(false);
				}
			}
		};
	}

	@Override
	public void copyFrom(Widget other) {
		super.copyFrom(other);
		if (other instanceof BrowserViewer) {
			BrowserViewer browser = (BrowserViewer) other;
			this.systemName = browser.systemName;
			this.serviceName = browser.serviceName;
		}
	}

	@Override
	public String toXml(String indent) {
		String ret = super.toXml(indent);
		if (!StringUtils.isEmpty(systemName))
			ret += indent + "<system>" + systemName + "</system>";
		if (!StringUtils.isEmpty(systemName))
			ret += indent + "<service>" + serviceName + "</service>";
		return ret;
	}

	@Override
	public String toXmlElement(String indent) {
		String ret = indent + "<BrowserViewer>\r\n";
		ret += toXml(indent + "\t");
		ret += getActionValues(indent + "\t");
		ret += getEventValue(indent + "\t");
		ret += indent + "</BrowserViewer>\r\n";
		return ret;
	}

	@Override
	public BrowserViewer clone() {
		BrowserViewer ret = new BrowserViewer();
		ret.copyFrom(this);
		return ret;
	}

	@Override
	public void buildLayout() {

	}
}
