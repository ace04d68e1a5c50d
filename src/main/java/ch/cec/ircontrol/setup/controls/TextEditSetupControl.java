/*
 * Configures an EditTextWidget. createWidget makes a new widget and stores it as the current one,
 * while bindWidget adopts an existing widget only if it is an EditTextWidget and then initialises
 * it with this control.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.widget.EditTextWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class TextEditSetupControl extends ScreenControl {

	public TextEditSetupControl(Context context, ScreenLayout screenLayout, Loader loader) {
		super(context, screenLayout, loader);
	}

	@Override
	public ScreenControl createControl(Context context, ScreenLayout screenLayout, Loader loader) {
		return new TextEditSetupControl(context, screenLayout, loader);
	}

	/**
	 * Intentionally empty: unlike other controls, this one does no sizing or init here.
	 * Initialization happens only in bindWidget.
	 */
	@Override
	public void initGc(ScreenLayout screenLayout, Loader loader) {
	}

	@Override
	public void bindWidget(ScreenLayout screenLayout, Loader loader, Widget widget) {
		super.bindWidget(screenLayout, loader, widget);
		// Any other widget type is left to the superclass binding. getModel casts the stored
		// widget, so it relies on the widget having come through this check or through
		// createWidget.
		if (widget instanceof EditTextWidget) {
			setWidget(widget);
			getWidget().init(screenLayout, loader, this);
		}
	}

	@Override
	public String getControlTypeText() {
		return "Text Edit";
	}

	@Override
	public EditTextWidget getModel() {
		return (EditTextWidget) getWidget();
	}

	/**
	 * Storing the new widget before returning it lets getWidget and getModel reach it straight
	 * away.
	 */
	@Override
	public Widget createWidget() {
		EditTextWidget widget = new EditTextWidget();
		setWidget(widget);
		return widget;
	}

}
