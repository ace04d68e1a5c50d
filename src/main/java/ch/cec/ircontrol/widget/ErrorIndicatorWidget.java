/*
 * Shows a blinking error indicator on an image button while Log.isEnabled() is true, by cycling
 * through the configured error bitmaps. The cycle runs on a named background thread that posts one
 * bitmap change to the UI thread every 300 ms. When logging turns off, the thread clears the
 * bitmap and resets itself. Incoming events matched with the "onerror" key start the cycle on TRUE
 * and clear the bitmap on FALSE. A "refresh" event re-checks Log.isEnabled(). While the cycle
 * thread exists, the configured ActionError replaces the button's normal first action.
 */
package ch.cec.ircontrol.widget;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.util.HoldingTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class ErrorIndicatorWidget extends ImageButtonWidget implements EventListener {

	private ArrayList<OnEvent> errorEvents = new ArrayList<OnEvent>();
	
	private Action errorAction;
	
	/**
	 * Non-null only while a cycle thread is running; getFirstAction reads it as the error-state
	 * flag.
	 */
	private ThreadPool.TaskThread errorThread;
	private ArrayList<String> errorBitmaps = new ArrayList<String>();
	
	public ErrorIndicatorWidget(Widget parent, Node node) {
		super(parent, node);
		Node[] children2 = XmlUtils.getChildNodesByName(node, "Event");
		for(Node child2 : children2) {
			if (child2 != null)
				errorEvents.add(new OnEvent(child2, this));
		}
		Node errorNode = XmlUtils.findChild(node, "ActionError");
		if (errorNode != null)
			errorAction = PageBuilder.createAction(errorNode);
		children2 = XmlUtils.getChildNodesByName(node, "errorbitmap");
		for(Node child2 : children2) {
			if (child2 != null)
				errorBitmaps.add(XmlUtils.getNodeText(child2));
		}
	}

	/**
	 * The synchronized null check keeps at most one cycle thread alive, and an empty bitmap list
	 * never starts one.
	 */
	private synchronized void startErrorCycle() {
		if (errorThread == null && errorBitmaps.size() != 0) {
			errorThread = ThreadPool.newNamedTaskThread("ErrorState Indicator");
			errorThread.execute(new Runnable() {
				@Override
				public void run() {
					// A one-element array lets the posted UI tasks advance the shared index,
					// wrapping at the list size; with three bitmaps it runs 0, 1, 2, 0, and so on.
					int[] index = new int[] { 0 };
					// cycle through the error bitmaps while the error state lasts
					while(Log.isEnabled()) {
						ThreadPool.postToUiThread(new NoOpTask() {
							// The bitmap is chosen when the task is created on the cycle thread,
							// but the index only advances when the UI thread runs it.
							String bitmap = errorBitmaps.get(index[0]);
							@Override
							public void run() {
								setBitmap(bitmap);
								index[0] ++;
								if (index[0] >= errorBitmaps.size())
									index[0] = 0;
							}
						});
						try {Thread.sleep(300);}catch(InterruptedException ex){};							
					}
					// Cleared before the final UI post, so a later startErrorCycle can start a
					// fresh thread.
					errorThread = null;
					ThreadPool.postToUiThread(new NoOpTask() {
						@Override
						public void run() {
							try {
								setBitmap(null);
							} catch(Exception ex) {}
						}						
					});
				}				
			});
		}
	}	

	@Override
	public void onEvent(final Event event) {
		// All matching and bitmap changes happen on the UI thread.
		ThreadPool.postToUiThread(new HoldingTask<Event>(event) {
			@Override
			public void run() {
				try {
					for (OnEvent oe : errorEvents) {
						Object error = oe.matchEvent(getValue(), "onerror");
						if (Boolean.TRUE.equals(error))
							startErrorCycle();
						if (Boolean.FALSE.equals(error))
							setBitmap(null);
					}
					if ("refresh".equals(getValue().getProperty())) {
						if (Log.isEnabled())
							startErrorCycle();
						else
							setBitmap(null);
					}
				} catch (Exception ex) {
					
				}
			}					
		});
	}	
	
	@Override
	public void init(ScreenLayout scaler, Loader environment, RelativeLayout rl) {
		super.init(scaler, environment, rl);
		if (Log.isEnabled())
			startErrorCycle();
	}

	@Override
	protected void dispatchAction(Action action) {
		super.dispatchAction(action);		
	}

	/**
	 * The error action only takes over while the cycle thread exists; otherwise, or with no
	 * ActionError configured, the inherited first action is used.
	 */
	@Override
	protected Action getFirstAction() {
		if (errorAction != null) {
			if (errorThread != null) {
				return errorAction;
			} else
				return super.getFirstAction();
		} else
			return super.getFirstAction();
	}
}
