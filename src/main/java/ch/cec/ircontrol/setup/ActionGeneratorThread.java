/*
 * Background task that waits for the recorded macro to reach SetupDataManager, appends the
 * buffered actions to it, then posts ActionGeneratorCallback to the UI thread.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

class ActionGeneratorThread extends NoOpTask {
    final MacroRecorder recorder;
    final Activity activity;

    ActionGeneratorThread(MacroRecorder recorder, Activity activity) {
        this.recorder = recorder;
        this.activity = activity;
    }

    @Override
    public void run() throws InterruptedException {
        ThreadPool.sleepQuietly(700);

        // wait until the recorded macro is available in the setup data
        Macro m = null;
        // Polls up to 20 times, 200 ms apart, so with the initial 700 ms it waits at most about
        // 4.7 s; if the macro never turns up, the task returns with the buffer untouched and no
        // callback runs.
        for (int i = 0; i < 20; i++) {
            for (Macro macro : SetupDataManager.getInstance().getMacros()) {
                if (macro.equals(recorder.macro)) {
                    m = macro;
                    break;
                }
            }
            if (m == null)
                Thread.sleep(200);
            else
                break;
        }

        if (m == null)
            return;
        // Appends in record order, on this background thread.
        for (Action a : recorder.recordedActions) {
            m.addAction(a);
        }
        activity.runOnUiThread(new ActionGeneratorCallback(this, m));
    }
}
