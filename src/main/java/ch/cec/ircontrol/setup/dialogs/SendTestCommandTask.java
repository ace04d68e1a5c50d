/*
 * Background task that sends the editor's current command once through the base gateway. When a
 * gateway is set it is started first, and the command's remote is set to the target device before
 * sending. With no gateway, it only logs.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HarmonyCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.harmony.HarmonyDevice;
import ch.cec.ircontrol.util.NoOpTask;

class SendTestCommandTask extends NoOpTask {
   final LearnDialog learnDialog;

   SendTestCommandTask(LearnDialog learnDialog){
      this.learnDialog = learnDialog;
   }
   
   @Override
   public void run() {
      // send test command
      if( learnDialog.baseGateway != null) learnDialog.baseGateway.start();
      Device2 device = learnDialog.device;
      // Sony targets use the connection made during init; any other device is reset before the
      // send.
      if(device instanceof SonyTarget)device = learnDialog.gateway;
      else device.reset();
      Command command = learnDialog.command;
      // The command always comes from the editor, so unsaved edits are what gets sent.
      command = learnDialog.helper.editor.getCommand();
	  command.setRemote(device);
      // For Harmony, the label is looked up again from the key before each send.
      if(device instanceof HarmonyDevice && command instanceof HarmonyCommand){
         HarmonyDevice harmDevice = ((HarmonyDevice)device);
         HarmonyCommand cmd = (HarmonyCommand) command;
         String label = harmDevice.getActionValue(cmd.getHarmonyKey());
         cmd.setLabel(label);
      }
      if( learnDialog.baseGateway != null) learnDialog.baseGateway.executeCommand(device, command);
      else Log.logWithoutThrowable("Gateway is null - sending of test command not possible", LogCategory.CONFIGURATION);
   }
}
