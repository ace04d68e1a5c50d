/*
 * Builds a setup-list row for a widget template: a shrunken live preview of the widget inside a
 * fixed-size frame, plus labels for type, suffix and explicit size. addContent sizes the frame for
 * the screen class and derives a virtual ScreenLayout so the whole widget fits the frame. It then
 * creates the preview through SetupPage and recurses through layoutChildren for composite widgets.
 * defaultSize is read from the widget once and reused on later redraws.
 */
package ch.cec.ircontrol.data;

import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.setup.SetupPage;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class WidgetTemplate extends ControlItem {

	private Widget widget;
	private Point defaultSize;

	public WidgetTemplate(TransferItem parent, Widget widget) {
		super(parent, widget);
		this.widget = widget;
	}

	@Override
	public void addContent(RelativeLayout layout) {
		// Unscaled frame box: 55 x 55 on large screens, 100 x 75 otherwise.
		int height = ScreenLayout.isLargeScreen() ? 55 : 75;
		int width = ScreenLayout.isLargeScreen() ? 55 : 100;

		RelativeLayout frame = new RelativeLayout(layout.getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(width), ScreenLayout.applyScale(height));
		int leftMargin, topMargin;
		if(ScreenLayout.isLargeScreen()) {
			leftMargin = ScreenLayout.applyScale(480);
			topMargin = ScreenLayout.applyScale(2);
		} else {
			// Smaller screens also get a taller row of 85 so the 75-high frame plus its top margin
			// fits.
			setHeight(layout,85);
			leftMargin = ScreenLayout.applyScale(430);
			topMargin = ScreenLayout.applyScale(5);
		}
		lp.setMargins(leftMargin , topMargin , 0, 0);
		frame.setLayoutParams(lp);
		layout.addView(frame);

	
		frame.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		widget.setX(0);
		widget.setY(0);

		int maxWidth = ScreenLayout.applyScale(width);
		int maxHeight = ScreenLayout.applyScale(height);

		int widgetWidth = widget.getWidth();
		int widgetHeight = widget.getHeight();

		if(defaultSize==null) {
			defaultSize = widget.getDefaultSize();
		}
		// A negative width or height falls back to the widget's default size, while zero leaves
		// the preview out.
		if(widgetWidth<0) 
			widgetWidth = defaultSize.x;
		if(widgetHeight<0)
			widgetHeight = defaultSize.y;

		if(widgetWidth>0 && widgetHeight>0) {
			int scaledWidth, scaledHeight;

			// Picks the side that limits the fit. For a 200 x 100 widget in a 100 x 75 box,
			// 100*100/200 = 50 ≤ 75, so width limits. The virtual screen then becomes twice the
			// real screen on both axes, keeping its aspect ratio.
			if(widgetHeight*maxWidth/widgetWidth<=maxHeight) {
				scaledWidth = ScreenLayout.getScreenWidth()*widgetWidth/maxWidth;
				scaledHeight = ScreenLayout.getScreenHeight() * widgetWidth/maxWidth ;
			} else {
				scaledWidth = ScreenLayout.getScreenWidth()*widgetHeight/maxHeight;
				scaledHeight = ScreenLayout.getScreenHeight() * widgetHeight/maxHeight;
			}

			// scale in percent relative to a 1280 pixel reference width
			int scale = 100*scaledWidth/1280;
			ScreenLayout screenLayout = new ScreenLayout(scaledWidth,scaledHeight,scale);
			Loader loader = new Loader();
			loader.cancel();
			loader.stop();
			ScreenControl control = SetupPage.createWidgetView(widget, screenLayout, loader, layout.getContext());
			control.setFixPos(true);
			control.bindWidget(screenLayout, loader, widget);
			frame.addView(control);

			if(control instanceof CompositeControl) {
				layoutChildren(screenLayout,loader,(CompositeControl)control);
			}

			// Centres the preview horizontally, for example (100 - 60) / 2 = 20. The margin is set
			// only when positive, so an over-wide preview stays left-aligned.
			int w = screenLayout.scaleSize(control.getWidget().getWidth());
			if(w>0) {
				int lm = (maxWidth-w)/2;
				if(lm>0)
					control.getLayoutParams().leftMargin = lm;
			}

		}

		if(ScreenLayout.isLargeScreen()) {
			addLabel(layout, widget.getTypeName(), 6); 
			TextView tv = addLabel(layout, widget.getSuffix(), 200);
			setWidth(tv,260);

		} else {
			addLabel(layout, widget.getTypeName(), 6, 3); 
			addLabel(layout, widget.getSuffix(), 6, 40);
		}
		// The size label uses the stored dimensions, so it is skipped when either one is a default
		// size.
		if(widget.getWidth()>0 && widget.getHeight()>0)
			addLabel(layout, Integer.toString(widget.getWidth())+" x "+Integer.toString(widget.getHeight()), 540);

		addControls(layout);

	}

	/**
	 * Depth-first: each child is positioned from its stored x via scaleSize and its y via
	 * scalePercent. It is added both as a view and as a logical child before its own children are
	 * laid out.
	 */
	public void layoutChildren(ScreenLayout sl, Loader loader, CompositeControl parent) {
		for(Widget c : parent.getWidget().getChildren()) {
			ScreenControl child = SetupPage.createWidgetView(c,sl, loader, parent.getContext());
			child.setFixPos(true);
			child.bindWidget(sl, loader, c);
			child.getLayoutParams().leftMargin = sl.scaleSize(child.getWidget().getX());
			child.getLayoutParams().topMargin = sl.scalePercent(child.getWidget().getY());
			parent.addView(child);
			parent.addChild(child);

			if(child instanceof CompositeControl) {
				layoutChildren(sl,loader,(CompositeControl)child);
			}
		}
	}

	@Override
	protected int getKind() {
		return 13;
	}


	@Override
	public String getDescription() {
		return "Widget Template";
	}

	public Widget getWidget() {
		return widget;
	}

}
