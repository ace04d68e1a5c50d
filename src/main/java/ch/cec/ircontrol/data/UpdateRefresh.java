/*
 * Posted to the UI thread by UpdatingDialog, showing the progress indicator after the dialog
 * content is built.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.util.NoOpTask;

class UpdateRefresh extends NoOpTask {

    final UpdatingDialog dialog;

    UpdateRefresh(UpdatingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.showProgress();
    }

}
