/*
 * UI-thread task, posted by DiscoveryRefreshTask, that hides the progress indicator of the dialog
 * that task holds.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.util.NoOpTask;

class DiscoveryRefreshDone extends NoOpTask {
	
	final DiscoveryRefreshTask task;
	
	DiscoveryRefreshDone(DiscoveryRefreshTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.dialog.hideProgress();
	}
}
