/*
 * Draws a row or column of tab buttons along one edge of the widget and shows one linked view at a
 * time in a framed content area beside them. The widget is built from XML or copied through clone
 * and copyFrom. init calls buildLayout, which sizes the buttons from the largest tab button,
 * stacks the button, strip, border and content layers, then selects the first tab. selectTab
 * recolours every button and creates a tab's content on demand through createTab. The lists tabs,
 * tabButtons, tabLayouts and tabContents are parallel by index. Attribute changes are posted to
 * the UI thread, events go to every tab's content, and toXml writes the same elements the XML
 * constructor reads.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.shift.ShiftLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

/**
 * Das UI-Element [[TabControl]].
 * 
 */
public class TabControl extends Widget implements EventListener {
	/**
	 * Edge that carries the tab buttons. It is read from the "orientation" child and is top in the
	 * no-arg constructor.
	 */
	private Orientation orientation;
	/**
	 * When true, buildLayout creates the content of every tab right after selecting the first one,
	 * instead of waiting until each tab is first selected.
	 */
	private boolean preload;	
	/**
	 * Tab order here defines the index used by tabButtons, tabLayouts and tabContents.
	 */
	private ArrayList<Tab> tabs;
	/**
	 * Filled by buildLayout in tab order. selectTab turns a clicked view back into a tab index
	 * with indexOf on this list.
	 */
	private ArrayList<RelativeLayout> tabButtons;
	/**
	 * One content container per tab. An entry stays null until createTab builds it, and selectTab
	 * uses that null as its cue to build.
	 */
	private RelativeLayout[] tabLayouts;
	/**
	 * Set only by showPlaceholder. The no-arg buildLayout removes it and builds the real header
	 * into the same parent.
	 */
	private RelativeLayout placeholderLayout;
	private RelativeLayout parentLayout;
	/**
	 * One linked view per tab, created eagerly. init registers each one with the loader, and
	 * onEvent forwards events to each of them.
	 */
	private ViewLinkWidget[] tabContents;
	/**
	 * -1 means no tab is shown yet, so the first selectTab call never returns early.
	 */
	private int selectedIndex = -1;
	private RelativeLayout headerLayout;
	private RelativeLayout contentLayout;
	/**
	 * Largest tab button height plus spacing. Despite its name it is used as each button's height
	 * along the strip; maxTabHeight holds the largest width plus spacing and is used as each
	 * button's width. Zero means not yet computed. A rebuild keeps the earlier value unless some
	 * button is larger.
	 */
	private int maxTabWidth = 0;
	private int maxTabHeight = 0;
	/**
	 * Set by buildLayout: spacing is 2dp in pixels, and tabHeight and tabWidth are the unscaled
	 * content size that createTab passes to each tab.
	 */
	private int spacing;
	private int tabHeight;
	private int tabWidth;

	/**
	 * Zielposition der Menu-Leiste
	 * 
	 */
	public enum Orientation {
		top, left, right, bottom
	}

	/**
	 * Erzeugt ein neues UI-Element [[TabControl]].
	 * 
 	 */
	public TabControl() {
		// Used by clone. tabLayouts and tabContents stay null until copyFrom fills them.
		orientation = Orientation.top;
		preload = false;
		tabs = new ArrayList<Tab>();
		tabButtons = new ArrayList<RelativeLayout>();
		selectedIndex = -1;
		preload = false;
	}

	public TabControl(Widget parent, Node node) {
		super(parent, node);
		preload = false;
		tabs = new ArrayList<Tab>();
		tabButtons = new ArrayList<RelativeLayout>();
		// Enum.valueOf accepts only text that exactly matches a lowercase constant name such as
		// "left"; any other value throws, and the widget is not built.
		orientation = Orientation.valueOf(XmlUtils.getChildText(node, "orientation"));
		// preload keeps its default of false unless the child parses as a boolean.
		if (XmlUtils.isParsableAs(node, "preload", Boolean.class)) {
			preload = XmlUtils.getBoolean(node, "preload");
		}
		// Each "tab" child becomes a Tab in document order, which fixes the tab indices.
		for (Node tabNode : XmlUtils.getChildNodesByName(node, "tab")) {
			tabs.add(new Tab(this, tabNode));
		}
		// Both arrays match the tab count. The content widgets exist at once, but their layouts
		// are only created by createTab.
		tabLayouts = new RelativeLayout[tabs.size()];
		tabContents = new ViewLinkWidget[tabs.size()];
		for (int i = 0; i < tabContents.length; i++) {
			tabContents[i] = new ViewLinkWidget();
		}
	}

	/**
	 * Darkens the colour by cd on each channel if any channel is above 170, otherwise lightens it,
	 * then clamps each channel to 0..255 and forces full alpha. For example, white with cd 35
	 * becomes (220,220,220); black with cd 70 becomes (70,70,70); (200,50,50) with cd 35 becomes
	 * (165,15,15), because red alone triggers darkening.
	 */
	private int shadeColor(int color, int cd) {
		int g = Color.green(color);
		int b = Color.blue(color);
		int r = Color.red(color);
		if (r > 170 | g > 170 | b > 170) {
			r -= cd;
			g -= cd;
			b -= cd;
		} else {
			r += cd;
			g += cd;
			b += cd;
		}
		if (r < 0) { r = 0;	} else if (r > 255) { r = 255; }
		if (g < 0) { g = 0;	} else if (g > 255) { g = 255; }
		if (b < 0) { b = 0;	} else if (b > 255) { b = 255; }
		return Color.argb(255, r, g, b);
	}

	/**
	 * Builds the hidden container for tab index, points its ViewLinkWidget at the tab's view and
	 * initialises it inside that container. It needs contentLayout, tabWidth and tabHeight from
	 * buildLayout. With clone set, which the preload path uses, the view gets its own copy of the
	 * Loader. Otherwise it shares this widget's environment.
	 */
	private void createTab(int index, boolean clone) {
		RelativeLayout parentLayout = new RelativeLayout(contentLayout.getContext());
		// The container starts hidden, so only selectTab decides which tab is visible. Preloaded
		// tabs stay hidden until they are selected.
		parentLayout.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams rl;
		rl = new RelativeLayout.LayoutParams(scaleSize(tabWidth), scale(tabHeight));
		// The condition holds for each of the four constants, so every tab gets a margin of
		// spacing on all sides.
		if (Orientation.top.equals(orientation)
				|| Orientation.left.equals(orientation)
				|| Orientation.right.equals(orientation)
				|| Orientation.bottom.equals(orientation)) {
			rl.setMargins(spacing, spacing, spacing, spacing);
		}
		parentLayout.setLayoutParams(rl);
		ViewLinkWidget view = tabContents[index];
		view.setView(tabs.get(index).getViewName());
		// The linked view is made 4 units smaller than its container in each dimension.
		view.setHeight(tabHeight - 4);
		view.setWidth(tabWidth - 4);
		Loader environment = getEnvironment();
		if (clone) {
			environment = new Loader(environment);
		}
		// Only after init is the container added to contentLayout and recorded in tabLayouts.
		// selectTab reads the recorded entry right after this call.
		view.init(getScaler(), environment, parentLayout);
		contentLayout.addView(parentLayout);
		tabLayouts[index] = parentLayout;
	}
	
	/**
	 * Builds the whole visual tree in a fixed order: tab buttons, the strip behind the remaining
	 * edge, the content border, the content background (which becomes contentLayout), then two
	 * corner patches. It finishes by selecting the first tab. A null parentLayout means a rebuild:
	 * the existing, already emptied headerLayout is reused.
	 */
	private void buildLayout(RelativeLayout parentLayout) {
		if (parentLayout != null) {
			headerLayout = new RelativeLayout(parentLayout.getContext());
			headerLayout.setBackgroundColor(Color.TRANSPARENT);
			parentLayout.addView(headerLayout);
		}
		applyLayout(headerLayout);
		// spacing is in pixels, while tab sizes are unscaled units, so the two are mixed in
		// several sums below.
		spacing = ScreenLayout.dpToPx(2);
		RelativeLayout.LayoutParams rl;
		for (Tab tab : tabs) {
			ImageButtonWidget button = tab.getSettings();
			int buttonHeight = button.getHeight();
			int buttonWidth = button.getWidth();
			// Example with default 160x60 tabs and spacing 4: maxTabWidth becomes 64 and
			// maxTabHeight 164.
			if (buttonHeight > maxTabWidth) {
				maxTabWidth = buttonHeight + spacing;  
			}
			if (buttonWidth > maxTabHeight) {
				maxTabHeight = buttonWidth + spacing;
			}
		}
		// Fallback sizes when there are no tabs or every button reports zero size.
		if (maxTabWidth == 0) {
			maxTabWidth = ScreenLayout.applyScale(80);
		}
		if (maxTabHeight == 0) {
			maxTabHeight = ScreenLayout.applyScale(140);
		}
		// zoom, at least 1, is the frame thickness: inner layers are inset by it so the outer
		// frame colour shows around them.
		int zoom = ScreenLayout.applyScale(2);
		if (zoom == 0) {
			zoom = 1;
		}
		// Content size for top or bottom tabs is the full height minus the strip and two spacings.
		// Example: a 800x600 widget with maxTabWidth 64 and spacing 4 gives tabHeight 528 and
		// tabWidth 794. For left or right tabs, the width loses maxTabHeight instead.
		if (Orientation.top.equals(orientation)) {
			tabHeight = getHeight() - maxTabWidth - spacing * 2;
			tabWidth = getWidth() - 6;
		} else if (Orientation.left.equals(orientation)
				|| Orientation.right.equals(orientation)) {
			tabHeight = getHeight() - 6;
			tabWidth = getWidth() - maxTabHeight - spacing * 2;
		} else if (Orientation.bottom.equals(orientation)) {
			tabHeight = getHeight() - maxTabWidth - spacing * 2;
			tabWidth = getWidth() - 6;
		}
		// Running offset of the next button. It moves along x for top and bottom tabs and along y
		// for left and right tabs.
		int xx, yy;
		xx = yy = 0;
		for (Tab tab : tabs) {
			ImageButtonWidget settings = tab.getSettings();
			RelativeLayout buttonLayout = new RelativeLayout(headerLayout.getContext());
			buttonLayout.setClickable(true);
			// The listener passes the button view itself, and selectTab finds its index with
			// indexOf.
			buttonLayout.setOnClickListener(new ThrottledClickListener() { @Override public void onThrottledClick(View v) { selectTab(v); } });
			// This border layout must stay child 0 of the button, because selectTab recolours
			// getChildAt(0) and searches it for the title TextView.
			RelativeLayout borderLayout = new RelativeLayout(buttonLayout.getContext());
			borderLayout.setBackgroundResource(R.drawable.roundborder);
			Drawable drawable = borderLayout.getBackground();
			if (drawable instanceof GradientDrawable) {
				int color = Color.WHITE;
				if (getBgColor() != null) {
					color = parseColor(getBgColor());
				}
				GradientDrawable bg = (GradientDrawable) drawable;
				bg.setColor(color);
			}
			rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.setMargins(zoom, zoom, zoom, zoom);
			borderLayout.setLayoutParams(rl);
			buttonLayout.addView(borderLayout);
			RelativeLayout.LayoutParams rl2;
			// "NONE" marks a text-only tab. Any other path sets image params (rl) and text params
			// (rl2) for the chosen image position.
			if ("NONE".equals(settings.getBitmapPath()) == false) {
				rl = null;
				rl2 = null;
				int w = settings.getImageWidth();
				int h = settings.getImageHeight();
				// Image centred 10 units from the top, with the text below it. The text offset
				// uses the image width w, which equals h when the size falls back to a square.
				if ("top".equals(settings.getBitmapPos())) {
					// With no image height, the image becomes a square one third of the widget
					// height.
					if (h == 0) {
						w = h = getHeight() / 3;
					}
					rl = new RelativeLayout.LayoutParams(scaleSize(w), scale(h));
					rl.setMargins(0, scale(10), 0, 0);
					rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
					rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rl2.setMargins(0, scale(w + settings.getImagePadding() + 10), 0, 0);
					rl2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				} else if ("bottom".equals(settings.getBitmapPos())) {
					if (h == 0) {
						w = h = getHeight() / 3;
					}
					// Measures one text line at 1.5 times the text size so the image can sit below
					// the text, which stays 10 units from the top.
					Paint p = new Paint();
					p.setTextSize((float) settings.getTextSize() * 1.5f);
					p.setTypeface(Typeface.DEFAULT);
					Paint.FontMetrics metrics = p.getFontMetrics();
					int height = (int) (metrics.bottom - metrics.top + metrics.leading);
					rl = new RelativeLayout.LayoutParams(scaleSize(w), scale(h));
					rl.setMargins(0, scale(height + settings.getImagePadding() + 10), 0, 0);  
					rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
					rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rl2.setMargins(0, scale(10), 0, 0);
					rl2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				} else if ("right".equals(settings.getBitmapPos())) {
					// A missing dimension becomes a square 10 units smaller than the button's
					// shorter side.
					if (w == 0 || h == 0) {
						w = h = Math.min(settings.getWidth(), settings.getHeight()) - 10;
					} 
					rl = new RelativeLayout.LayoutParams(scaleSize(w), scale(h));
					int ww = (maxTabWidth - w) / 2;
					rl.setMargins(0, scale(ww), scale(ww), 0);
					rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rl2.setMargins(ScreenLayout.applyScale(10), 0, 0, 0);
					rl2.addRule(RelativeLayout.CENTER_VERTICAL);
				} else if ("background".equals(settings.getBitmapPos())) {
					// Background position: the image fills the button, no separate text placement
					rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				} else {
					// Any other position puts the image at the left. The text starts after the
					// margin, the image and the padding, and is centred vertically.
					if (w == 0 || h == 0) {
						w = h = Math.min(settings.getWidth(), settings.getHeight()) - 10;
					} 
					rl = new RelativeLayout.LayoutParams(scaleSize(w), scale(h));
					int ww = (maxTabWidth - w) / 2;
					rl.setMargins(scaleSize(ww), scale(ww), 0, 0);
					rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rl2.setMargins(scaleSize(ww + h + settings.getImagePadding()), 0, 0, 0);
					rl2.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				// The image is added only if the path resolves to an existing file. It is loaded
				// scaled to the widget size and placed with the params chosen above.
				if (IRControlApplication.getFilePath(settings.getBitmapPath()) != null) {
					final String filename = IRControlApplication.getFilePath(settings.getBitmapPath());
					final RelativeLayout.LayoutParams rlf = rl;
					File f = new File(filename);
					if (f.exists()) {
						Bitmap bitmap = ImageCache.loadScaledBitmap(f.getAbsolutePath(), scaleSize(getWidth()), scale(getHeight()), true);
						ImageView imageView = new ImageView(borderLayout.getContext());
						imageView.setLayoutParams(rlf);
						imageView.setImageBitmap(bitmap);
						borderLayout.addView(imageView);
					}
				}
			} else {
				// Text-only tab: the title is 10 scaled units from the left and centred
				// vertically.
				rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rl2.setMargins(ScreenLayout.applyScale(10), 0, 0, 0);
				rl2.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			// The title is added only when there is text and text params were set, so the
			// "background" position, which leaves rl2 null, shows no title.
			if (StringUtils.isEmpty(settings.getText()) == false && rl2 != null) {
				TextView title = new TextView(borderLayout.getContext());
				// Clearing the transformation method shows the text exactly as configured.
				title.setTransformationMethod(null);
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(settings.getTextSize()));
				title.setText(settings.getText());
				int color = Color.BLACK;
				String tmp = settings.getColor();
				if (tmp != null) {
					color = NamedColors.parseColor(tmp);
				}
				title.setTextColor(color);
				title.setLayoutParams(rl2);
				borderLayout.addView(title);
			}
			// The outer button background takes the widget's text colour, or #444444, and shows as
			// a frame around the inset border layout.
			buttonLayout.setBackgroundResource(R.drawable.roundborder);
			drawable = buttonLayout.getBackground();
			if (drawable instanceof GradientDrawable) {
				int color;
				if (getTextColor() != null) {
					color = parseColor(getTextColor());
				} else {
					color = parseColor("#444444");
				}
				GradientDrawable bg = (GradientDrawable) drawable;
				bg.setColor(color);
			}
			tabButtons.add(buttonLayout);
			// Each button is maxTabHeight wide and maxTabWidth tall plus zoom, placed at the
			// running offset. Right and bottom strips also get the matching align-to-edge rule.
			rl = new RelativeLayout.LayoutParams(scaleSize(maxTabHeight) + zoom, scale(maxTabWidth) + zoom);
			rl.setMargins(xx, yy, 0, 0);
			if (Orientation.top.equals(orientation)) {
				xx += scaleSize(maxTabHeight);
			} else if (Orientation.left.equals(orientation)) {
				yy += scale(maxTabWidth);
			} else if (Orientation.right.equals(orientation)) {
				yy += scale(maxTabWidth);
				rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else if (Orientation.bottom.equals(orientation)) {
				xx += scaleSize(maxTabHeight);
				rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			buttonLayout.setLayoutParams(rl);
			headerLayout.addView(buttonLayout);
		}	
		// Strip that fills the rest of the edge after the last button: its margins start where the
		// last button ended, and it uses the frame colour.
		RelativeLayout backgroundLayout = new RelativeLayout(headerLayout.getContext());
		backgroundLayout.setBackgroundResource(R.drawable.roundborder);
		Drawable drawable = backgroundLayout.getBackground();
		if (drawable instanceof GradientDrawable) {
			int color;
			if (getTextColor() != null) {
				color = parseColor(getTextColor());
			} else {
				color = parseColor("#444444");
			}
			GradientDrawable bg = (GradientDrawable) drawable;
			bg.setColor(color);
		}
		rl = null;
		if (Orientation.top.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scale(maxTabWidth) + zoom);
		} else if (Orientation.left.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(scaleSize(maxTabHeight) + zoom, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else if (Orientation.right.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(scaleSize(maxTabHeight) + zoom, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (Orientation.bottom.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		rl.setMargins(xx, yy, 0, 0);
		backgroundLayout.setLayoutParams(rl);
		headerLayout.addView(backgroundLayout);
		RelativeLayout roundBorderLayout = new RelativeLayout(headerLayout.getContext());
		RelativeLayout.LayoutParams rr;
		rr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rr.setMargins(zoom, zoom, zoom, zoom);
		roundBorderLayout.setLayoutParams(rr);
		roundBorderLayout.setBackgroundResource(R.drawable.roundborder);
		drawable = roundBorderLayout.getBackground();
		// The strip's inner fill uses the background colour shaded by 35, the same shade selectTab
		// gives to unselected tabs.
		if (drawable instanceof GradientDrawable) {
			int color = Color.WHITE;
			if (getBgColor() != null) {
				color = shadeColor(parseColor(getBgColor()), 35);
			} else {
				color = shadeColor(color, 35);
			}
			((GradientDrawable) drawable).setColor(color);
		}
		backgroundLayout.addView(roundBorderLayout);
		// Border behind the tab contents
		RelativeLayout contentBorderLayout = new RelativeLayout(headerLayout.getContext());
		if (Orientation.top.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scale(getHeight() - maxTabWidth) + spacing * 2 + zoom);
			rl.setMargins(0, scale(maxTabWidth) - spacing * 2 - zoom, 0, 0);
		} else if (Orientation.left.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(scaleSize(getWidth() - maxTabHeight) + spacing * 2 + zoom, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.setMargins(scaleSize(maxTabHeight) - spacing * 2 - zoom, 0, 0, 0);
		} else if (Orientation.right.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(scaleSize(getWidth() - maxTabHeight) + spacing * 2 + zoom, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.setMargins(0, 0, scaleSize(maxTabHeight) - spacing * 2 - zoom + zoom, 0);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (Orientation.bottom.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scale(getHeight() - maxTabWidth) + spacing * 2 + zoom);
			rl.setMargins(0, 0, 0, scale(maxTabWidth) - spacing * 2 - zoom);
		} else {
			rl = null;
		}
		contentBorderLayout.setLayoutParams(rl);
		contentBorderLayout.setBackgroundResource(R.drawable.roundborder);
		drawable = contentBorderLayout.getBackground();
		if (drawable instanceof GradientDrawable) {
			int color;
			if (getTextColor() != null) {
				color = parseColor(getTextColor());
			} else {
				color = parseColor("#444444");
			}
			((GradientDrawable) drawable).setColor(color);
		}
		headerLayout.addView(contentBorderLayout);
		// Raising the buttons and then the strip puts them above the content border added just
		// before them.
		for (RelativeLayout layout : tabButtons) {
			headerLayout.bringChildToFront(layout);
		}
		headerLayout.bringChildToFront(backgroundLayout);
		// Tab-Contents
		RelativeLayout contentBackgroundLayout = new RelativeLayout(headerLayout.getContext());
		if (Orientation.top.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scale(getHeight() - maxTabWidth) + spacing * 2 + zoom);
			rl.setMargins(zoom, scale(maxTabWidth) - spacing * 2 - zoom + zoom, zoom, zoom);
		} else if (Orientation.left.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(scaleSize(getWidth() - maxTabHeight) + spacing * 2 + zoom, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.setMargins(scaleSize(maxTabHeight) - spacing * 2 - zoom + zoom, zoom, zoom, zoom);
		} else if (Orientation.right.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(scaleSize(getWidth() - maxTabHeight) + spacing * 2 + zoom, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.setMargins(zoom, zoom, scaleSize(maxTabHeight) - spacing * 2 - zoom + zoom, zoom);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (Orientation.bottom.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scale(getHeight() - maxTabWidth) + spacing * 2 + zoom);
			rl.setMargins(zoom, zoom, zoom, scale(maxTabWidth) - spacing * 2 - zoom + zoom);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		contentLayout = contentBackgroundLayout;
		contentBackgroundLayout.setLayoutParams(rl);
		contentBackgroundLayout.setBackgroundResource(R.drawable.roundborder);
		drawable = contentBackgroundLayout.getBackground();
		if (drawable instanceof GradientDrawable) {
			int color = Color.WHITE;
			if (getBgColor() != null) {
				color = parseColor(getBgColor());
			}	
			GradientDrawable bg = (GradientDrawable) drawable;
			bg.setColor(color);
		}
		headerLayout.addView(contentBackgroundLayout);
		// Small square, spacing * 2 + zoom on each side (10 with spacing 4 and zoom 2), filled
		// with the background colour at one corner where the content area meets the strip.
		RelativeLayout topRightCornerLayout = new RelativeLayout(headerLayout.getContext());
		if (Orientation.top.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(spacing * 2 + zoom, spacing * 2 + zoom);
			rl.setMargins(zoom, scale(maxTabWidth) - spacing * 2 - zoom + zoom, 0, 0);
		} else if (Orientation.left.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(spacing * 2 + zoom, spacing * 2 + zoom);
			rl.setMargins(scaleSize(maxTabHeight) - spacing * 2 - zoom + zoom, zoom, 0, 0);
		} else if (Orientation.right.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(spacing * 2 + zoom, spacing * 2 + zoom);
			rl.setMargins(0, zoom, scaleSize(maxTabHeight) - spacing * 2 - zoom + zoom, 0);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (Orientation.bottom.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(spacing * 2 + zoom, spacing * 2 + zoom);
			rl.setMargins(zoom, 0, 0, scale(maxTabWidth) - spacing * 2 - zoom + zoom);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		topRightCornerLayout.setLayoutParams(rl);
		if (getBgColor() != null) {
			topRightCornerLayout.setBackgroundColor(parseColor(getBgColor()));
		} else {
			topRightCornerLayout.setBackgroundColor(Color.WHITE);
		}
		headerLayout.addView(topRightCornerLayout);
		// Second square patch in the same background colour, at the opposite corner along the
		// strip edge.
		RelativeLayout topLeftCornerLayout = new RelativeLayout(headerLayout.getContext());
		if (Orientation.top.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(spacing * 2 + zoom, spacing * 2 + zoom);
			rl.setMargins(0, scale(maxTabWidth) - spacing * 2 - zoom + zoom, zoom, 0);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (Orientation.left.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(spacing * 2 + zoom, spacing * 2 + zoom);
			rl.setMargins(scaleSize(maxTabHeight) - spacing * 2 - zoom + zoom, 0, 0, zoom);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (Orientation.right.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(spacing * 2 + zoom, spacing * 2 + zoom);
			rl.setMargins(0, 0, scaleSize(maxTabHeight) - spacing * 2 - zoom + zoom, zoom);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (Orientation.bottom.equals(orientation)) {
			rl = new RelativeLayout.LayoutParams(spacing * 2 + zoom, spacing * 2 + zoom);
			rl.setMargins(0, 0, zoom, scale(maxTabWidth) - spacing * 2 - zoom + zoom);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		if (getBgColor() != null) {
			topLeftCornerLayout.setBackgroundColor(parseColor(getBgColor()));
		} else {
			topLeftCornerLayout.setBackgroundColor(Color.WHITE);
		}
		topLeftCornerLayout.setLayoutParams(rl);
		headerLayout.addView(topLeftCornerLayout);
		// The first tab is shown unless noMargins is set. With preload, the remaining tabs are
		// built now, each with its own Loader copy, and stay hidden.
		if (tabButtons.size() > 0 && !noMargins) {
			selectTab(tabButtons.get(0));
			if (preload) {
				for (int i = 1; i < tabButtons.size(); i++) {
					createTab(i, true);
				}
			}
		}
	}

	/**
	 * Switches the shown tab to the one whose button is view. The selected button gets the
	 * background colour and full text colour; every other button gets them shaded by 35 and 70.
	 * Example: on white with black text, unselected buttons turn (220,220,220) with (70,70,70)
	 * text. The new tab's content is built if needed and shown, then the previous one is hidden.
	 */
	private void selectTab(View view) {
		RelativeLayout current = null;
		int previousIndex = selectedIndex;
		if (previousIndex >= 0) {
			current = tabLayouts[previousIndex];
		}
		int id = tabButtons.indexOf(view);
		// Selecting the shown tab again does nothing, so repeated clicks or attribute updates
		// cause no work.
		if (id == selectedIndex) return;
		selectedIndex = id;
		for (RelativeLayout tmp : tabButtons) {
			RelativeLayout layout = (RelativeLayout) tmp.getChildAt(0);
			GradientDrawable bg;
			TextView tv = null ;
			for (int n = 0; n < layout.getChildCount(); n++) {
				if (layout.getChildAt(n) instanceof TextView) { tv = (TextView) layout.getChildAt(n); }
				if (layout.getChildAt(n) instanceof ImageView) { ImageView imageView = (ImageView) layout.getChildAt(n); }
			}
			// The text colour for every button comes from the selected tab's settings, not from
			// each button's own tab.
			Widget button = tabs.get(selectedIndex).getSettings();
			int color = Color.WHITE;
			String tmp2 = getBgColor();
			if (StringUtils.isEmpty(tmp2) == false) {
				color = parseColor(tmp2);
			}
			int txtColor = Color.BLACK;
			tmp2 = button.getColor();
			if (StringUtils.isEmpty(tmp2) == false) {
				txtColor = parseColor(tmp2);
			}
			if (tmp.equals(view) == false) {
				color = shadeColor(color, 35);
				txtColor = shadeColor(txtColor, 70);
			}
			Drawable drawable = layout.getBackground();
			if (drawable instanceof GradientDrawable) {
				bg = (GradientDrawable) drawable;
				bg.setColor(color);
			}
			if (tv != null) {
				tv.setTextColor(txtColor);
			}
		}
		// Content is created here on first selection and shares the widget's Loader.
		RelativeLayout layout = tabLayouts[selectedIndex];
		if (layout == null) {
			createTab(selectedIndex, false);
			layout = tabLayouts[selectedIndex];
		}
		layout.setVisibility(RelativeLayout.VISIBLE);
		if (current != null) {
			current.setVisibility(RelativeLayout.INVISIBLE);
		}
	}

	@Override
	public String getTypeName() {
		return "TabControl";
	}

	/**
	 * Forwards each event to every tab's linked view, including tabs that are hidden or not yet
	 * built.
	 */
	@Override
	public void onEvent(Event message) {
		super.onEvent(message);
		for (ViewLinkWidget widget : tabContents) {
			if (widget != null) {
				widget.onEvent(message);
			}
		}
	}

	@Override
	protected synchronized void onAttributeChanged(final OnEvent.EventAttribute attribute) {
		final String id = attribute.getId();
		final String value = attribute.getValue();
		ThreadPool.postToUiThread(new NoOpTask() {
			@Override
			public void run() {
				synchronized (TabControl.this) {
					if (TabControl.this.isDestroyed()) return;
					boolean requestUpdate = false;
					if ("visible".equals(id) && ("true".equals(value) && !isVisible())) {
						setVisible(true);
						requestUpdate = true;
					}
					if ("visible".equals(id) && ("false".equals(value) && isVisible())) {
						setVisible(false);
						requestUpdate = true;
					} 
					if ("selectedtab".equals(id) && StringUtils.isInteger(value)) {
						int index = Integer.parseInt(value);
						if (index < tabButtons.size()) {
							View tabButton = tabButtons.get(index);
							selectTab(tabButton);		
						}
					} 
					if (requestUpdate) {
						requestUpdate();
					}
				}
			}
		});
		super.onAttributeChanged(attribute);
	}

	@Override
	public void init(ScreenLayout scaler, final Loader loader, RelativeLayout parentLayout) {
		// The layout is built before the tab views are registered with the loader. The first tab's
		// view is therefore already initialised through selectTab when registration happens.
		super.init(scaler, loader, parentLayout);
		this.parentLayout = parentLayout;
		buildLayout(parentLayout);
		if (tabContents != null) {
			for (ViewLinkWidget view : tabContents) {
				loader.add(view);
			}
		}
	}

	@Override
	public void copyFrom(Widget source) {
		super.copyFrom(source);
		if (source instanceof TabControl) {
			TabControl control = (TabControl) source;
			orientation = control.orientation;
			preload = control.preload;
			ArrayList<Tab> clones = new ArrayList<Tab>();
			for (Tab tab : control.tabs) {
				clones.add(tab.clone());
			}
			setTabs(clones.toArray(new Tab[clones.size()]));
			ArrayList<ViewLinkWidget> clonedWidgets = new ArrayList<ViewLinkWidget>();
			if (control.tabContents != null) {
				for (ViewLinkWidget watchable : control.tabContents) {
					clonedWidgets.add(watchable.clone());
				}
			}
			tabContents = clonedWidgets.toArray(new ViewLinkWidget[clonedWidgets.size()]);
			tabLayouts = new RelativeLayout[tabs.size()];
		}
	}

	/**
	 * Setzt die Ziel-Position der Tabs.
	 * 
	 * @param orientation Dier Ziel-Position
	 */
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	/**
	 * Setzt die Tabs des UI-Elements.
	 * 
	 * @param tabs Die Tabs des UI-Elements
	 */
	public void setTabs(Tab[] tabs) {
		// Replaces the list contents in array order, keeping the same list object.
		this.tabs.clear();
		this.tabs.addAll(Arrays.asList(tabs));
	}

	/**
	 * Shows a ShiftLayout in place of the real header. The no-arg buildLayout later swaps it for
	 * the real layout in the same parent.
	 */
	public void showPlaceholder(ScreenLayout scaler, Loader loader, RelativeLayout parentLayout) {
		this.parentLayout = parentLayout;
		this.placeholderLayout = new ShiftLayout(this, parentLayout.getContext());
		applyLayout(placeholderLayout);
		parentLayout.addView(placeholderLayout);
	}

	@Override
	public Widget clone() {
		// The no-arg constructor leaves the arrays null; copyFrom fills them from this control.
		TabControl control = new TabControl();
		control.copyFrom(this);
		return control;
	}

	@Override
	public void buildLayout() {
		RelativeLayout parent = null;
		if (headerLayout != null) {
			headerLayout.removeAllViews();
			tabButtons.clear();
			tabLayouts = new RelativeLayout[tabs.size()];
			// Resetting to -1 lets the rebuild's selectTab on the first button go through instead
			// of returning early.
			selectedIndex = -1;
		} else if (placeholderLayout != null) {
			this.parentLayout.removeView(placeholderLayout);
			parent = this.parentLayout;
		} else {
			return;
		}
		buildLayout(parent);
	}

	@Override
	public void setVisible(boolean visible) {
		// Also hides the header, which holds every button and content layer.
		super.setVisible(visible);
		if (headerLayout != null) {
			headerLayout.setVisibility(visible ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE);
		}
	}

	@Override
	public String toXml(String indent) {
		// Writes the same orientation, preload and tab elements the XML constructor reads, with
		// CRLF line ends. Each tab carries its view name and its ImageButton settings.
		String xml = super.toXml(indent);
		xml += indent + "<orientation>" + orientation + "</orientation>\r\n";
		xml += indent + "<preload>" + (preload ? "true" : "false") + "</preload>" + "\r\n";
		for (Tab tab : tabs) {			
			xml += indent + "<tab>\r\n";
			xml += indent + "\t<view>" + tab.getViewName() + "</view>\r\n";
			xml += tab.getSettings().toXmlElement(indent + "\t") + "\r\n";
			xml += indent + "</tab>\r\n";
		}
		return xml;
	}

	/**
	 * Legt fest, ob Tabs vor-geladen werden sollen.
	 * 
	 * @param preload Vor-laden von Tabs <code>true</code>, nicht vor-laden von Tabs <code>false</code>
	 */
	public void setPreload(boolean preload) {
		this.preload = preload;
	}

	@Override
	public String toXmlElement(String indent) {
		// Adds style and id attributes only when they are non-empty.
		String xml = indent + "<TabControl";
		if (getStyle() != null && getStyle().length() > 0) {
			xml += " style=\"" + getStyle() + "\"";
		}
		if (getWidgetId() != null && getWidgetId().length() > 0) {
			xml += " id=\"" + getWidgetId() + "\"";
		}
		xml += ">\r\n";
		xml += toXml(indent + "\t");
		xml += getActionValues(indent + "\t");
		xml += getEventValue(indent + "\t");
		xml += indent + "</TabControl>\r\n";
		return xml;
	}

	@Override
	public boolean isReady() {
		// Always reports not ready.
		return false;
	}

	/**
	 * Erstellt einen neuen Default-Tab
	 * 
	 * @return Der Default-Tab
	 */
	public Tab createDefaultTab() {
		// Text-only default tab, 160x60 scaled, with text size 18 and no view name set.
		Tab result = new Tab();
		result.getSettings().setBitmap("NONE");
		result.getSettings().setWidth(ScreenLayout.applyScale(160));
		result.getSettings().setHeight(ScreenLayout.applyScale(60));
		result.getSettings().setTextSize(18);
		return result;
	}

	/**
	 * Liefert die Ziel-Position der Tabs
	 * 
	 * @return Ziel-Position der Tabs
	 */
	public Orientation getOrientation() {
		return orientation;
	}

	@Override
	public void destroy() {
		// Clears the lists and destroys every linked view. The arrays are then null, so a later
		// rebuild or selection has nothing to index.
		super.destroy();
		tabs.clear();
		tabButtons.clear();
		if (tabContents != null) {
			for (ViewLinkWidget widget : tabContents) {
				if (widget != null) {
					widget.destroy();
				}
			}
		}
		tabContents = null;
		tabLayouts = null;
	}

	/**
	 * Liefert die Tabs des UI-Elements
	 * 
	 * @return Die Tabs des UI-Elements
	 */
	public Tab[] getTabs() {
		// Returns a new array over the same Tab objects.
		return tabs.toArray(new Tab[tabs.size()]);
	}

	/**
	 * Liefert das Vor-laden von Tabs
	 * 
	 * @return Vor-laden von Tabs <code>true</code>, nicht vor-laden von Tabs <code>false</code>
	 */
	public boolean isPreload() {
		return preload;
	}

	@Override
	public WidgetProperty[] getAttributeSpecs() {
		// The two added attributes are the ones onAttributeChanged handles.
		ArrayList<WidgetProperty> result = new ArrayList<WidgetProperty>();
		result.addAll(Arrays.asList(super.getAttributeSpecs()));
		result.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		result.add(new WidgetProperty("selectedtab", WidgetProperty.PropertyType.Int));
		return result.toArray(new WidgetProperty[result.size()]);
	}

	@Override
	public String getSuffix() {
		return "Tab Control";
	}

	/**
	 * Ein einzelner Tab des UI-Elements [[TabControl]].
	 * 
	 */
	public class Tab {
		/**
		 * buildLayout reads these properties to draw this tab's button; the settings widget itself
		 * is never initialised here.
		 */
		private ImageButtonWidget settings;
		private String viewName;

		/**
		 * Erzeugt einen neuen Tab.
		 */
		public Tab() {
			settings = new ImageButtonWidget();
			// setNoPadding(true) is applied to each tab made with this constructor, including
			// clones and default tabs.
			settings.setNoPadding(true);
		}

		public Tab(TabControl parent, Node node) {
			// Any exception while reading the XML is ignored, and the fields keep whatever was
			// assigned before it.
			try {
				viewName = XmlUtils.getChildText(node, "view");
				Node buttonNode = XmlUtils.findChild(node, "ImageButton");
				settings = new ImageButtonWidget(parent, buttonNode);
			} catch (Exception ex) {
			}
		}

		/**
		 * Liefert die Einstellungen für die Anzeige des Tabs.
		 * 
		 * @return Einstellungen für die Anzeige des Tabs
		 */
		public ImageButtonWidget getSettings() {
			return settings;
		}

		/**
		 * Setzt den Namen der Ansicht des Tabs. 
		 * 
		 * @param viewName Der Name der Ansicht des Tabs
		 */
		public void setViewName(String viewName) {
			this.viewName = viewName;
		}

		/**
		 * Liefert den Titel des Tabs
		 * 
		 * @return Der Titel des Tabs
		 */
		public String getTitle() {
			// Uses the text, otherwise the part of the bitmap path after the last '/'. For
			// example, "img/tv.png" gives "tv.png"; a text-only tab with no text gives "NONE".
			String result = "";
			if (StringUtils.isEmpty(settings.getText()) == false) {
				result = settings.getText();
			} else if (settings.getBitmapPath() != null){
				result = settings.getBitmapPath();
				int pos = result.lastIndexOf('/');
				if (pos >= 0) {
					result = result.substring(pos + 1);
				}
			}
			return result;
		}

		/**
		 * Liefert den Namen der Ansicht des Tabs
		 * 
		 * @return Der Name der Ansicht des Tabs
		 */
		public String getViewName() {
			return viewName;
		}

		@Override
		public Tab clone() {
			// The settings are cloned, so changes to the copy do not reach the original tab.
			Tab clone = new Tab();
			clone.viewName = viewName;
			clone.settings = settings.clone();
			return clone;
		}
	}

}
