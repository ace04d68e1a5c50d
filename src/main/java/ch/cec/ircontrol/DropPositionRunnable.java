/*
 * Moves the dragged image to the point where it was dropped and shows it again. ImageDragListener
 * posts it onto the image's queue, and it reads the image through that listener's view field and
 * the saved DragEvent.
 */
package ch.cec.ircontrol;

import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

class DropPositionRunnable implements Runnable 
{
	final ImageDragListener listener;
	final DragEvent event;
	
	DropPositionRunnable (ImageDragListener listener, DragEvent event)
	{
		this.listener = listener;
		this.event    = event   ;
	}

	@Override
	public void run()
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)listener.view.getLayoutParams ();
		
		// Centres the image horizontally on the drop point and puts its bottom edge at the drop
		// point. For example, a 60x60 image dropped at (300, 400) gets a left margin of 270 and a
		// top margin of 340.
		layoutParams.leftMargin = (int)event.getX()-listener.view.getMeasuredWidth () /2;
		layoutParams.topMargin  = (int)event.getY()-listener.view.getMeasuredHeight() /1;
		
		// Drops the right-edge rule so the new left margin decides the position.
		layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		listener.view.setVisibility (View.VISIBLE); 
		listener.view.setLayoutParams(layoutParams);
	}	
}
