/*
 * Runs on the UI thread once recorded actions are in the macro: if the macros tab is showing, it
 * opens the macro editor and then ends recording.
 */
package ch.cec.ircontrol.setup;

import androidx.fragment.app.Fragment;
import ch.cec.ircontrol.macro.Macro;

class ActionGeneratorCallback implements Runnable {
    final ActionGeneratorThread thread;
    final Macro m;

    ActionGeneratorCallback(ActionGeneratorThread thread, Macro m) {
        this.thread = thread;
        this.m = m;
    }

    @Override
    public void run() {
        Fragment bb = ((SetupActivity) thread.activity).getCurrentFragment();
        if (bb instanceof MacroSetupFragment) {
            MacroSetupFragment macroSetup = (MacroSetupFragment) bb;
            macroSetup.editMacro(m);
            thread.recorder.recordedActions.clear();
            // stopRecording must come before removeIndicator, which only removes the stop button
            // while recording is false; if the current fragment is not a MacroSetupFragment,
            // nothing here runs and recording stays on.
            thread.recorder.stopRecording();
            thread.recorder.removeIndicator(thread.activity);
        }
    }
}
