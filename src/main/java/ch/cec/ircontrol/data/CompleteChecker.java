/*
 * UI-thread end of DependencyCheck: closes the progress dialog, refreshes the list and marks the
 * task finished.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.util.NoOpTask;

class CompleteChecker extends NoOpTask {

    final DependencyCheck check;

    CompleteChecker(DependencyCheck check) {
        this.check = check;
    }

    @Override
    public void run() {
        check.dialog.close();
        check.task.applyHandler.activity.refreshItems();
        check.task.finished = true;
    }

}
