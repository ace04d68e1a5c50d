/*
 * Contract between the activity in front and the page builders and widgets that draw into it: the
 * view, the title, back handling, the builder and a page lookup. The touch lock is a single static
 * AtomicReference shared by every implementation, so at most one control across all pages can hold
 * it at a time.
 */
package ch.cec.ircontrol;

import android.view.View;

import ch.cec.ircontrol.browse.PageBuilder;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An activity that shows a page: its view, title, back button and the page builder behind it.
 * IRControlApplication.getCurrentMainActivity() gives the one in front.
 */
public interface PageView {

	/** Name of the control that holds the touch lock; null while no control holds it. */
	AtomicReference<String> touchLock = new AtomicReference<String>();

	View getView();

	void setBackClickListener(View.OnClickListener listener);

	void setTitle(String title);

	PageBuilder getController();

	boolean isPageAvailable(String pageName);

	/** The view that a page's background colour paints. */
	default View getRootView() {
		return getView();
	}

	/** The builder of the shown page, which lists the page's properties. */
	default PageBuilder getPageBuilder() {
		return getController();
	}

	/**
	 * Keeps two controls from being dragged at the same time: true when no other control holds
	 * the lock, which then belongs to <code>holder</code> until it calls unlock.
	 */
	default boolean tryLock(String holder) {
		// Reentrant: a second call by the holder that already has the lock also returns true.
		// holder must not be null, because holder.equals is called when another control holds the
		// lock.
		return touchLock.compareAndSet(null, holder) || holder.equals(touchLock.get());
	}

	default void unlock(String holder) {
		// compareAndSet compares references, so the lock is freed only when this is called with
		// the same String object that took it; any other holder leaves it untouched.
		touchLock.compareAndSet(holder, null);
	}

	default boolean acquire(String holder) {
		return tryLock(holder);
	}

	default void release(String holder) {
		unlock(holder);
	}
}
