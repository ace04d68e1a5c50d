/*
 * Background task that starts the gateway if it is not active and polls isActivated up to 50
 * times, 200 ms apart. It then connects the Sony device by name, whether activation succeeded or
 * not. Finally it marks the dialog ready and refreshes the send button.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.util.NoOpTask;

class SonyInitTask extends NoOpTask {
   final LearnDialog learnDialog;

   SonyInitTask(LearnDialog learnDialog) {
      this.learnDialog = learnDialog;
   }

   @Override
   public void run() throws InterruptedException {
      if (learnDialog.baseGateway != null && !learnDialog.baseGateway.isActivated()) {
         learnDialog.baseGateway.start();
      }
      int i = 0;
      // Waits for baseGateway, with the same null check used above.
      while (learnDialog.baseGateway != null && (!learnDialog.baseGateway.isActivated()) && i < 50) {
         Thread.sleep(200);
         i++;
      }
      learnDialog.gateway = (SonyTarget) learnDialog.device;
      learnDialog.gateway.connectTo(learnDialog.gateway.getDeviceName());
      learnDialog.ready = true;
      learnDialog.refreshState();
   }
}
