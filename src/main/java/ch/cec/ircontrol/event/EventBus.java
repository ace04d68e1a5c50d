/*
 * Static, application-wide event bus. Listeners register in a shared list, and fire or dispatch
 * deliver each Event synchronously, on the calling thread, to a snapshot of that list, with
 * logging and timing around the delivery. A static enabled flag switches all delivery off or back
 * on. fireSystemEvent is a separate path: it turns a page change or a notification removal into an
 * Intent and starts RemoteViewService with it.
 */
package ch.cec.ircontrol.event;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.homewidget.RemoteViewService;
import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

public class EventBus {

	/**
	 * dispatch reads this once at entry, so an event already past that check still reaches every
	 * listener even if disable runs meanwhile.
	 */
	private static boolean enabled = true;
	/**
	 * Guarded by its own monitor in addListener, removeListener and the snapshot in dispatch.
	 * Duplicates are allowed, so a listener added twice is called twice, and ArrayList.remove
	 * drops only the first copy.
	 */
	private final static ArrayList<EventListener> listeners = new ArrayList<EventListener>();

	public static final int EVENTTYPE_PAGECHANGE = 1;
	public static final int EVENTTYPE_NOTIFICATIONDELETE = 2;

	public static void disable() {
		enabled = false;
	}

	public static void fireSystemEvent(int eventType, String eventDetail) {
		Intent i = null;

		if (EVENTTYPE_PAGECHANGE == eventType) {
			Log.log("Fire SystemEvent EVENTTYPE_PAGECHANGE " + eventDetail, LogCategory.EVENT);

			i = new Intent(IRControlApplication.getInstance().getApplicationContext(), RemoteViewService.class);
			i.setAction("UPDATE_PAGE");
			i.putExtra("PageFile", eventDetail);
		} else if (EVENTTYPE_NOTIFICATIONDELETE == eventType) {
			// Only text StringUtils.isInteger accepts becomes the widget id extra; anything else
			// returns without starting a service.
			if (StringUtils.isInteger(eventDetail)) {
				Log.log("Fire SystemEvent EVENTTYPE_NOTIFICATIONDELETE " + eventDetail, LogCategory.EVENT);
				i = new Intent(IRControlApplication.getInstance().getApplicationContext(), RemoteViewService.class);
				i.setAction("REMOVE_NOTIFICATION");
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(eventDetail));
			} else {
				return;
			}
		} else {
			// Unknown event types start nothing.
			return;
		}

		// Reached only with i set by one of the two branches, because every other path returns
		// first.
		IRControlApplication.getInstance().startService(i);
	}

	public static void fire(Event event) {
		dispatch(event, false);
	}

	/**
	 * slient set to true suppresses both log lines, but the null-property check and delivery still
	 * run.
	 */
	public static void dispatch(Event event, boolean slient) {
		if (!enabled)
			return;
		if (!slient) {
			Log.log("fireEvent " + event.getSender() + ": " + event.getProperty() + "=" + event.getValue(), LogCategory.EVENT);
		}
		// Runs after the first log line, so a rejected event is still logged as fired but reaches
		// no listener.
		if (event.getProperty() == null) {
			Log.logWithoutThrowable("Null Property not allowed in Event!", LogCategory.CONFIGURATION);
			return;
		}
		long ms1 = new Date().getTime();
		EventListener[] toDispatch;
		synchronized (listeners) {
			// Copying under the lock lets listeners add or remove listeners while they are being
			// called without a ConcurrentModificationException; such changes take effect from the
			// next event.
			toDispatch = listeners.toArray(new EventListener[listeners.size()]);
		}
		// Dispatch Event outside synchronized block!
		for (EventListener listener : toDispatch) {
			// A listener's exception is logged and the loop goes on with the next listener.
			try {
				listener.onEvent(event);
			} catch (Exception e) {
				Log.logThrowable("Error while dispatching global Event", LogCategory.CORE, e);
			}
		}
		// Wall-clock time across all listeners, e.g. a start at 1000 ms and an end at 1015 ms
		// gives 15.
		long ms2 = new Date().getTime() - ms1;
		if (!slient) {
			Log.log("fireEvent " + event.getSender() + ": " + event.getProperty() + " tooks " + ms2 + " MilliSecs", LogCategory.EVENT);
		}

	}

	public static void addListener(EventListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void enable() {
		enabled = true;
	}

	public static void removeListener(EventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
