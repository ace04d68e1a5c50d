/*
 * UI-thread end of TargetUpdateTask: marks the action dialog as done, then closes it.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.util.NoOpTask;

class FinishUpdate extends NoOpTask {

    final TargetUpdateTask task;

    FinishUpdate(TargetUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.done = true;
        task.dialog.close();
    }

}
