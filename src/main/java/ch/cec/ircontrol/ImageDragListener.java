/*
 * Lets the dragged image be dropped anywhere on the layout it listens to: the image hides when a
 * drag starts and reappears at the drop point.
 */
package ch.cec.ircontrol;

import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

class ImageDragListener implements View.OnDragListener 
{
	final ImageView view;
	
	ImageDragListener (AboutActivity act, ImageView view)
	{
		this.view = view;
	}
	
	@Override
	public boolean onDrag (View v, DragEvent event)
	{
		if (event.getAction() == DragEvent.ACTION_DRAG_STARTED)
		{
			view.setVisibility(View.INVISIBLE);
		}
		
		if (event.getAction() == DragEvent.ACTION_DROP)
		{
			// Applies the move on a later pass of the view's message queue instead of inside the
			// drag callback.
			view.post (new DropPositionRunnable (this, event));
		}
		return true;
	}
}
