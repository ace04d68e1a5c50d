/*
 * Runs on the dialog's view thread through refreshState. It enables send only when the dialog is
 * ready and the editor's input is valid.
 */
package ch.cec.ircontrol.setup.dialogs;

class SendEnabler implements Runnable {
   final LearnDialog learnDialog;

   SendEnabler(LearnDialog learnDialog) {
      this.learnDialog = learnDialog;
   }

   @Override
   public void run() {
      if (((learnDialog.ready && (learnDialog.helper.editor).isValid()))) {
         learnDialog.sendButton.setEnabled(true);
      } else {
         learnDialog.sendButton.setEnabled(false);
      }
   }
}
