/*
 * Throttled click handler for the send button; each accepted click queues a background test send.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.editor.ThrottledClickListener;

class SendClickListener extends ThrottledClickListener {
   final LearnDialog learnDialog;

   SendClickListener(LearnDialog learnDialog) {
      this.learnDialog = learnDialog;
   }

   @Override
   public void onThrottledClick(View v) {
      learnDialog.sendTestCommand();
   }
}
