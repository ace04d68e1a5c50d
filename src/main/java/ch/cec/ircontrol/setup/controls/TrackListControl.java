/*
 * Setup control for a TrackListWidget. It creates a fresh widget model or binds an existing one,
 * initialises it with the layout, loader and this view, and reports a fixed type label.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.TrackListWidget;
import ch.cec.ircontrol.widget.Widget;

public class TrackListControl extends ScreenControl {

	public TrackListControl(Context context, ScreenLayout gc, Loader ctx) {
		super(context, gc, ctx);
	}

	@Override
	public ScreenControl createControl(Context context, ScreenLayout gc, Loader ctx) {
		return new TrackListControl(context, gc, ctx);
	}

	@Override
	public void initGc(ScreenLayout gc, Loader ctx) {
	}


	@Override
	public void bindWidget(ScreenLayout gc, Loader ctx, Widget model) {
		super.bindWidget(gc, ctx, model);
		// Only a TrackListWidget model is stored and initialised with this control as its view.
		// Any other model gets just the base binding.
		if (model instanceof TrackListWidget) {
			setWidget(model);
			getWidget().init(gc, ctx, this);
		}
	}
	
	@Override
	public String getControlTypeText() {
		return "Bluesound Track List";
	}
	
	@Override
	public TrackListWidget getModel() {
		return (TrackListWidget) getWidget();
	}

	@Override
	public Widget createWidget() {
		TrackListWidget widget = new TrackListWidget();
		setWidget(widget);
		return widget;
	}

	
	
}
