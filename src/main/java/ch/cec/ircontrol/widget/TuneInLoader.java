/*
 * Fetches the radio browse root from the viewer's device on a pool thread and, when one exists,
 * hands it to TuneInListLoader on the UI thread, which calls populate.
 */
package ch.cec.ircontrol.widget;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.MenuNode;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

class TuneInLoader extends NoOpTask {

	final BrowserViewer viewer;
	final RelativeLayout layout;

	TuneInLoader(BrowserViewer viewer, RelativeLayout layout) {
		this.viewer = viewer;
		this.layout = layout;
	}

	@Override
	public void run() {
		final MenuNode node = viewer.device.getRadioBrowse();
		// A null root leaves the widget empty.
		if (node != null) {
			ThreadPool.postToUiThread(new TuneInListLoader(this, node));
		}
	}
}
