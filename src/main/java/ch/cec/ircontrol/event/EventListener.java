/*
 * Callback that EventBus invokes synchronously for each dispatched event, on the thread that fired
 * it.
 */
package ch.cec.ircontrol.event;

public interface EventListener {
	void onEvent(Event event);
}
