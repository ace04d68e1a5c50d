/*
 * Lets a container accept drag-and-drop and keeps an ordered list of ZapView items stacked
 * vertically inside it. The constructor registers this handler on the container's layout, so every
 * drag over that layout comes to onDrag. Dropping a ZapView from elsewhere adds a copy to the
 * list. Dropping one at the container's left edge removes it, and so does ending a drag outside
 * any accepting target. addItem and relayoutItems give each item a top margin from its list index,
 * and the changed flag records whether the list was edited.
 */
package ch.cec.ircontrol.widget;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class DragDropHandler implements View.OnDragListener {

	private ScreenLayout scaler;
	private CompositeWidget container;
	private ArrayList<DividerItem.ZapView> items = new ArrayList<DividerItem.ZapView>();
	private String defaultBackground;
	private CompositeWidget tvContext;
	private boolean changed = false;

	/**
	 * The hidden "TVContext" child serves as the size template; addItem, relayoutItems and copies
	 * made on drop all read it, so the container must have a composite child of that name.
	 */
	public DragDropHandler(ScreenLayout layout, CompositeWidget container) {
		this.scaler = layout;
		this.container = container;
		Widget widget = container.findChild("TVContext");
		if(widget instanceof CompositeWidget){
			tvContext = (CompositeWidget)widget;
			tvContext.setVisible(false);
		}

		widget = container.findChild("TVItem");
		if(widget instanceof ImageButtonWidget){
			ImageButtonWidget item = (ImageButtonWidget)widget;
		}

		this.defaultBackground = container.getBgColor();
		container.getLayout().setOnDragListener(this);
	}
	
	public int scaleWidth(int value) {
		return scaler.scaleSize(value);
	}
	
	/**
	 * Only ZapViews are sized, positioned and tracked in the list; any other view is just added to
	 * the layout with its own parameters.
	 */
	public void addItem(View view) {
		if(view instanceof DividerItem.ZapView){
			 
			DividerItem.ZapView item = (DividerItem.ZapView)view; 
			// A view already in the list returns before addView, so it is neither moved nor added
			// a second time.
			if(items.contains(view)){
				return;
			}
			int top = items.size();
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(scaleWidth(tvContext.getWidth()), scaleHeight(tvContext.getHeight()));
			// Items are stacked by list index: the first (index 0) sits at scaleHeight(30), and
			// each later one is a further scaleHeight(10 + template height) down, so index 2 gets
			// scaleHeight(30) + 2 * scaleHeight(10 + h).
			int marginTop = scaleHeight(30)+top*scaleHeight(10+tvContext.getHeight());
			param.setMargins(0, marginTop, 0, 0);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			view.setLayoutParams(param);
			item.setVisibility(View.VISIBLE);
			item.setButtonMode(true);
			items.add(item);
		}
		container.getLayout().addView(view);
	}

	public DividerItem.ZapView[] getItems() {
		return items.toArray(new DividerItem.ZapView[items.size()]);
	}

	public int scaleHeight(int value) {
		return scaler.scalePercent(value);
	}

	protected CompositeWidget getContainer(){
		return this.tvContext;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Recalculates the top margins of all items
	 */
	public void relayoutItems() {
		// Uses the same formula as addItem, so after a removal the remaining items move up and
		// close the gap in list order.
		for(int i=0; i<items.size(); i++){
			int marginTop = scaleHeight(30)+i*scaleHeight(10+tvContext.getHeight());
			((RelativeLayout.LayoutParams)items.get(i).getLayoutParams()).setMargins(0, marginTop, 0, 0);			
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnDragListener#onDrag(android.view.View, android.view.DragEvent)
	 */
	@Override
	public boolean onDrag(View v, DragEvent event) {
		final int action = event.getAction();
		 
	    // Handles each of the expected events
	    switch(action) {

        case DragEvent.ACTION_DRAG_STARTED:
            return true;

        case DragEvent.ACTION_DRAG_ENTERED:
        	container.setBgColor("#E0E0E0");
            return true;

        case DragEvent.ACTION_DRAG_LOCATION:
            // Ignore the event
            return true;

        case DragEvent.ACTION_DRAG_EXITED:
        	container.setBgColor(this.container.getBgColor());
            return true;

        case DragEvent.ACTION_DROP: {
        	// Only drags whose local state is a ZapView are accepted; a false return tells the
        	// framework the drop was not handled.
        	View draggedView = (View)event.getLocalState();
        	if(!(event.getLocalState() instanceof DividerItem.ZapView)) {
        		return false;
        	}
        	DividerItem.ZapView item = (DividerItem.ZapView)event.getLocalState();
        	// A parent other than the container's layout means the view came from outside, so a
        	// copy built from the template is added and the source view is shown again.
        	if((ViewGroup)draggedView.getParent() != container.getLayout()) {
        		// dropped from outside the container: add a copy as new item
        		addItem(item.copyTo(tvContext));
        		item.setVisibility(View.VISIBLE);
        		changed = true;
        		return true;
        	}
        	// For an item already inside, a drop at x of 50 or more keeps it; if the drop's y is
        	// within 50 of index * scaleHeight(130), the item is switched to button mode and
        	// activated.
        	int itemTop = items.indexOf(item) * scaleHeight(130);
        	if(!(event.getX() < 50.0F)) {
        		if(Math.abs(itemTop - event.getY()) < 50.0F) {
        			item.setButtonMode(true);
        			item.setActivated(true);
        		}
        		return true;
        	}
        	// dropped at the left edge: remove the item
        	items.remove(item);
        	// Reached only for x < 50: the item leaves both the list and the layout, and the
        	// others are stacked again.
        	container.getLayout().removeView(item);
        	changed = true;
        	relayoutItems();
            return true;
        }

        case DragEvent.ACTION_DRAG_ENDED: {
        	// The background is reset on every drag end, because ACTION_DRAG_ENTERED greyed it
        	// out.
        	container.setBgColor(defaultBackground);

        	// detects drop in container by event result
			if(event.getResult()){
				// A true result means some target accepted the drop, so nothing is removed;
				// otherwise a ZapView dragged off the container is removed.
				return true;
			}
			// Only drags carrying a ZapView local state remove an item.
			if(!(event.getLocalState() instanceof DividerItem.ZapView)){
				return true;
			}
			DividerItem.ZapView item = (DividerItem.ZapView)event.getLocalState();
			items.remove(item);
			container.getLayout().removeView(item);
			changed = true;
			relayoutItems();
			return true;
        }
        default:
            break;
	    }
		return true;
	}
}
