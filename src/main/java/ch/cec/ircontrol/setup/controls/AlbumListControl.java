/*
 * Setup control for an AlbumListWidget. It creates a fresh widget model or binds an existing one,
 * initialises it with the layout, loader and this view, and reports a fixed type label.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.widget.AlbumListWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class AlbumListControl extends ScreenControl {

	public AlbumListControl(Context context, ScreenLayout gc, Loader ctx) {
		super(context, gc, ctx);
	}

	@Override
	public ScreenControl createControl(Context context, ScreenLayout gc, Loader ctx) {
		return new AlbumListControl(context, gc, ctx);
	}

	@Override
	public void initGc(ScreenLayout gc, Loader ctx) {
	}


	@Override
	public void bindWidget(ScreenLayout gc, Loader ctx, Widget model) {
		super.bindWidget(gc, ctx, model);
		// Only an AlbumListWidget model is stored and initialised with this control as its view.
		// Any other model gets just the base binding.
		if (model instanceof AlbumListWidget) {
			setWidget(model);
			getWidget().init(gc, ctx, this);
		}
	}
	
	@Override
	public String getControlTypeText() {
		return "Bluesound Album List";
	}
	
	@Override
	public AlbumListWidget getModel() {
		return (AlbumListWidget) getWidget();
	}

	@Override
	public Widget createWidget() {
		AlbumListWidget widget = new AlbumListWidget();
		setWidget(widget);
		return widget;
	}

	
	
}
