/*
 * Background task that runs one learn session on the editor, which must be a LearnPage. It waits
 * up to 50 × 100 ms for the dialog to become ready and then proceeds either way. A learn thread
 * that is still registered is interrupted, given 500 ms to end, then stopped. The current thread
 * is registered as the learn thread for the session and cleared afterwards, even on failure.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.LearnPage;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

class LearnThreadTask extends NoOpTask {
   final LearnDialog learnDialog;

   LearnThreadTask(LearnDialog learnDialog) {
      this.learnDialog = learnDialog;
   }

   @Override
   public void run() {
      int i = 0;
      // wait for ready
      while (!learnDialog.ready && i < 50) {
         ThreadPool.sleepQuietly(100);
         i++;
      }
      // terminate an already running learn thread
      if (learnDialog.helper.learnThread != null) {
         Log.log("Existing Learnthread - try to terminate", LogCategory.GATEWAYCOMM);
         learnDialog.helper.learnThread.interrupt();
         ThreadPool.sleepQuietly(500);
         if (learnDialog.helper.learnThread != null) {
            // last resort
            try {
               Log.log("Existing Learnthread - kill it", LogCategory.GATEWAYCOMM);
               // Exceptions from stopping the old thread are ignored, so the new session still
               // starts.
               learnDialog.helper.learnThread.stop();
            } catch (Exception e) {
               // silently ignore
            }
         }
      }
      learnDialog.helper.learnThread = Thread.currentThread();
      try {
         ((LearnPage) learnDialog.helper.editor).startLearning();
      } finally {
         learnDialog.helper.learnThread = null;
      }
   }
}
