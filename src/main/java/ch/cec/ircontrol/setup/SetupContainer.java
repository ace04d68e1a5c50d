/*
 * Contract for a setup section that holds screen controls together with their widgets. Views can
 * be inserted, appended or removed, and widgets added and laid out into an Android container.
 * Callers can query size, page type, name and background widget info, and can mark the section
 * dirty.
 */
package ch.cec.ircontrol.setup;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.widget.BackgroundWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public interface SetupContainer {

	void removeView(ScreenControl screenControl);
	
	void insertView(ScreenControl screenControl, int pos);
	
	void setWidgetInfo(BackgroundWidget bg);
	
	void layoutWidgets(ScreenLayout l, Loader loader, RelativeLayout container);

	void addWidgets(Widget[] widgets);
	
	boolean isReady();

	void refresh();

	void appendView(ScreenControl ctrl);

	int getHeight();

	int getWidth();

	ScreenControl[] getViews();

	BackgroundWidget getWidgetInfo();

	String getName();

	PageType getType();

	void markDirty();

}
