/*
 * Background task that starts the dialog's base gateway, then marks the learn dialog ready and
 * refreshes its send button.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.util.NoOpTask;

class BroadlinkInitTask extends NoOpTask {
   final LearnDialog learnDialog;

   BroadlinkInitTask(LearnDialog learnDialog) {
      this.learnDialog = learnDialog;
   }

   @Override
   public void run() {
      learnDialog.baseGateway.start();
      learnDialog.ready = true;
      learnDialog.refreshState();
   }
}
