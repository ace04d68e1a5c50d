/*
 * Screen control that stands in for a StaticPage widget in the layout editor. It draws a fixed
 * grey placeholder of 300 by 250 (scaled) instead of the page itself, and it cannot be dragged.
 * The widget's PageContent is taken into pageContent in initGc or bindWidget. attach, reset and
 * commit pass through to pageContent, so the page's own form fields are edited and saved together
 * with the control's.
 */
package ch.cec.ircontrol.setup.layouttemplate;

import android.content.Context;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class PageProxy  extends ScreenControl {

	public PageProxy(Context context, ScreenLayout sl, Loader ioc) {
		super(context, sl, ioc);
	}

	@Override
	public ScreenControl createControl(Context context, ScreenLayout sl, Loader ioc) {
		// Factory used to create a new control of this same type.
		return new PageProxy(context, sl, ioc);
	}

	@Override
	public void attach(FormBuilder fb) {
		super.attach(fb);
		// The page's own fields are added only when the form builder reports an item height of 0,
		// followed by a new row.
		if (fb.getItemHeight() == 0){
			pageContent.attach(fb);
			fb.nextRow();
		}
	}

	@Override
	public String getControlTypeText() {

		return "Page Proxy";
	}

	@Override
	public boolean isDraggable() {
		return false;
	}

	@Override
	public void initGc(ScreenLayout sl, Loader ioc) {
		
		// Takes the content from the current widget before drawing the placeholder canvas.
		this.pageContent = this.getWidget().getContent();
		
		RelativeLayout canvas = new RelativeLayout(this.getContext());
		// Opaque grey in ARGB form.
		canvas.setBackgroundColor(0xFF888888);
		RelativeLayout.LayoutParams pSize = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(300), ScreenLayout.applyScale(250));
		canvas.setLayoutParams(pSize);

		this.addView(canvas);
	}
	
	@Override
	public void bindWidget(ScreenLayout sl, Loader ioc, Widget w) {
		super.bindWidget(sl, ioc, w);

		// Only a StaticPage widget is adopted; for any other widget pageContent stays unset, and
		// reset and commit then skip it.
		if (w instanceof StaticPage) {
			this.setWidget(w);
			// The widget is initialised before its content is read, so the content reflects the
			// initialised widget.
			this.getWidget().init(sl, ioc, this);
			pageContent = this.getWidget().getContent();
			
			RelativeLayout canvas = new RelativeLayout(this.getContext());
			canvas.setBackgroundColor(0xFF888888);
			RelativeLayout.LayoutParams pSize = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(300), ScreenLayout.applyScale(250));
			canvas.setLayoutParams(pSize);

			this.addView(canvas);
		}
	}

	@Override
	public void reset() {
		super.reset();
		if (pageContent != null) {
			pageContent.reset();
		}
	}

	@Override
	public void commit() {
		super.commit();
		if (pageContent != null) {
			pageContent.commit();
		}
	}

	@Override
	public Object getModel() {
		// The editable model is the widget, not this control.
		return this.getWidget();
	}

	@Override
	public StaticPage getWidget() {
		// Narrows the return type; a widget of any other type makes this cast throw
		// ClassCastException.
		return (StaticPage)super.getWidget();
	}
	
	private PageContent pageContent;

	@Override
	public Widget createWidget() {
		// Creates an empty StaticPage with no page id and no content, and registers it as this
		// control's widget.
		StaticPage pp = new StaticPage();
		this.setWidget(pp);
		return pp;
	}
}
