/*
 * Routes clicks on the reload button, through ThrottledClickListener's onThrottledClick hook, to
 * WifiDirectDialog.reload, which restarts peer discovery.
 */
package ch.cec.ircontrol.data;

import android.view.View;

import ch.cec.ircontrol.editor.ThrottledClickListener;

class ReloadClickListener extends ThrottledClickListener {
	
	final WifiDirectDialog dialog;
	
	ReloadClickListener(WifiDirectDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onThrottledClick(View v) {
		dialog.reload();
	}
}
