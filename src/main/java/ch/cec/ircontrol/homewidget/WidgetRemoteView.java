/*
 * Tracks the state of one home-screen widget: its id, its provider component, a list of widget
 * items and at most one PageBuilder per PageType. Events are forwarded to every registered page
 * builder. Replacing or releasing builders destroys the old ones first. A created flag records
 * when the remote view has been set up.
 */
package ch.cec.ircontrol.homewidget;

import android.content.ComponentName;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.setup.PageType;
import ch.cec.ircontrol.widget.Widget;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetRemoteView implements EventListener {

	
	
	private HashMap<PageType, PageBuilder> controllers = new HashMap<PageType, PageBuilder>();
	private ArrayList<Widget> items = new ArrayList<Widget>();
	private int widgetId;
	private ComponentName component;
	private boolean created = false;

	public WidgetRemoteView(int appWidgetId, ComponentName component) {
        this.widgetId = appWidgetId;
        this.component = component;
        
	}
	
	/**
	 * Returns the new item's index, which getItem accepts later; the first item gets 0.
	 */
	public int addItem(Widget item) {
		items.add(item);
		return items.size()-1;
	}
	
	public Widget getItem(int index) {
		// An index past the end yields null, but a negative index is not checked and makes
		// ArrayList throw.
		if(index>=items.size()) return null;
		else return items.get(index);
	}
	
	public PageBuilder getController(PageType type) {
		return controllers.get(type);
	}
	

	
	public void clearItems() {	
		items.clear();
	}
	
	@Override
	public void onEvent(Event event) {
		
		// The builders are copied to an array first, so a handler that changes the map during
		// delivery does not disturb the loop.
		PageBuilder[] mainControllers = controllers.values().toArray(new PageBuilder[controllers.size()]);
		for (PageBuilder mainController : mainControllers) {
		   mainController.onEvent(event);
		}
	}

	public void setController(PageType type,PageBuilder mainController) {
		if(controllers.get(type) != null) {
			controllers.get(type).destroy();
			controllers.remove(type);
		}
		controllers.put(type, mainController);
		Log.log("Register new Maincontroller for Widget "+widgetId +" FragmentType "+type.getLabel(),LogCategory.REMOTEVIEW);
		
	}

	public void releaseAll() {
		for(PageBuilder controller : controllers.values()) {
			controller.destroy();
		}
		controllers.clear();
		items.clear();
	}
	
	public ComponentName getComponent() {
		return component;
	}
	
	public String getTitle() {
		PageBuilder controller = controllers.get(PageType.WIDGET); 
		// The title prefers the WIDGET builder's file name, falls back to the NOTIFICATION
		// builder, and is empty when neither exists.
		if(controller == null) controller = controllers.get(PageType.NOTIFICATION);
		if(controller != null) return controller.getFileName();
		return "";
	}
		
	public int getWidgetId() {
		return widgetId;
	}
	

	public boolean hasItems() {
		return items.size() > 0;
	}

	public boolean isCreated() {
		return created;
	}
	
	public void markCreated() {
		created =true;
		Log.log("Set Remote View to created",LogCategory.REMOTEVIEW);
	}
}
