/*
 * Background task that starts the gateway and connects the Harmony device by its id. It polls
 * isInitialized up to 50 times, 200 ms apart, about 10 seconds, and then continues either way. The
 * dialog is marked ready and the model gets its label only when the key resolves to a non-null
 * label. Otherwise ready stays false and the send button stays disabled.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.util.NoOpTask;

class HarmonyInitTask extends NoOpTask {
   final LearnDialog learnDialog;
   final HarmonyCommand model;

   HarmonyInitTask(LearnDialog learnDialog, HarmonyCommand model) {
      this.learnDialog = learnDialog;
      this.model = model;
   }

   @Override
   public void run() throws InterruptedException {
      learnDialog.baseGateway.start();
      HarmonyDevice harmDevice = ((HarmonyDevice)learnDialog.device); 
      String address = harmDevice.getHarmonyDeviceId();
      harmDevice.connect(address);
      int i = 0;
      // wait for initialization
      while ((!harmDevice.isInitialized()) && i < 50) {
         Thread.sleep(200);
         i++;
      }
      // get harmony label
      String label = harmDevice.getActionValue(model.getHarmonyKey());
      if (label != null) {
         // if successfull, continue
         learnDialog.ready = true;
         model.setLabel(label);
         learnDialog.refreshState();
      }
   }
}
