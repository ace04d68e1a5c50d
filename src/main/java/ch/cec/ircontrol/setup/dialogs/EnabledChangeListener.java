/*
 * Form state listener that enables OK only when the form is complete and the device is supported.
 * When a requested learn has not yet started, it closes the dialog.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.Validator;

class EnabledChangeListener implements FormBuilder.StateChangeListener {
   final LearnDialog learnDialog;

   EnabledChangeListener(LearnDialog learnDialog) {
      this.learnDialog = learnDialog;
   }

   @Override
   public void onStateChanged(Validator validator, boolean complete) {
      learnDialog.getOk().setEnabled(complete && learnDialog.device.isSupported());
      learnDialog.refreshState();
      // learnActive is set first, so this close happens at most once per learn request.
      if(complete && learnDialog.helper.learnRequested && !learnDialog.helper.learnActive){
    	  learnDialog.helper.learnActive = true;
    	  // close() runs the dialog's hide handling (onDismiss)
    	  learnDialog.close();
      }
   }
}
