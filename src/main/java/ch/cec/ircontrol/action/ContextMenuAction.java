/*
 * Turns the navigation drawer into an action. doExecute finds drawer_layout in the current
 * activity and posts a Runnable that closes the start-edge drawer if it is open and opens it
 * otherwise. Copying and cloning add no state beyond the base Action, and the action reports
 * itself as non-blocking.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.trial.R;

import org.w3c.dom.Node;

public class ContextMenuAction extends Action {
	public ContextMenuAction() {
		super("");
	}

	public ContextMenuAction(Node node) {
		super(node);
	}

	@Override
	public ContextMenuActionEditor createEditor() {
		return new ContextMenuActionEditor(this);
	}

	@Override
	public void copyTo(Action target) {
		super.copyTo(target);
	}

	@Override
	public Action clone() {
		ContextMenuAction action = new ContextMenuAction();
		copyTo(action);
		return action;
	}

	@Override
	public void doExecute() {
		final Activity activity = IRControlApplication.getCurrentActivity();
		final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// If the current activity has no drawer_layout view, the action does nothing and logs
		// nothing.
		if (drawer != null) {
			// The drawer is a view, so the toggle is posted to the UI thread rather than run on
			// the caller's thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// toggle the navigation drawer
						if (drawer.isDrawerOpen(Gravity.START)) {
							drawer.closeDrawer(Gravity.START);
						} else {
							drawer.openDrawer(Gravity.START);
						}
					} catch (Exception ex) {
						Log.logThrowable("Error while accessing Drawer", LogCategory.ACTION, ex);
					}
				}
			});
		}
	}

	@Override
	public String getTypeName() {
		return "CONTEXTMENU";
	}

	@Override
	public String getDisplayName() {
		return "Context Menu Action";
	}

	@Override
	public boolean isBlocking() {
		return false;
	}
}
