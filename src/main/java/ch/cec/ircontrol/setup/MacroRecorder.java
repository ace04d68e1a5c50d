/*
 * Singleton that records a macro. startRecording picks the target macro and clears the buffer, and
 * addAction buffers clones of blocking actions while recording is on. On the setup screen,
 * showIndicator adds a stop button whose click starts ActionGeneratorThread; that thread copies
 * the buffer into the macro, and ActionGeneratorCallback then stops recording and removes the
 * button. On the control-page activity the indicator is instead a blinking icon with its own
 * thread, which ends once recording stops or the activity is destroyed. The flag and buffer of the
 * one shared instance are read from background threads as well as the UI thread.
 */
package ch.cec.ircontrol.setup;

import androidx.fragment.app.Fragment;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.TabControlpageActivity;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.util.ArrayList;

public class MacroRecorder {

    /**
     * Blinking, non-clickable recording marker for the control page; each showIcon call creates a
     * new button and a new blink thread.
     */
    private class RecordIcon {
        private boolean iconOn;
        private ImageButton icon;
        private ThreadPool.TaskThread blinkThread;

        public void showIcon(Activity activity) {
            if (recording) {
                RelativeLayout l = (RelativeLayout) activity.findViewById(R.id.titlelayout);
                icon = new ImageButton(l.getContext());
                icon.setBackgroundResource(R.drawable.rec_on);
                // Same size and placement as the stop button in showIndicator: 53 or 73 scaled
                // units square, right-aligned, with 100 or 120 scaled units of right margin.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 53 : 73), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 53 : 73));
                lp.setMargins(0, ScreenLayout.applyScale(10), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 100 : 120), 10);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                icon.setLayoutParams(lp);
                l.addView(icon);

                // Detaching the icon interrupts the blink thread, which only cuts the current
                // one-second sleep short; the loop condition below still decides when the thread
                // ends.
                icon.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                    @Override
                    public void onViewAttachedToWindow(View v) {

                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        blinkThread.interrupt();
                    }
                });

                iconOn = false;
                blinkThread = ThreadPool.newNamedTaskThread("Macro Recorder Icon Thread");
                blinkThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Alternates the drawable once a second: iconOn starts false, so the first
                        // pass shows rec_off over the initial rec_on, the next rec_on, and so on.
                        // Changes are posted to the icon because this loop runs off the UI thread.
                        while (!activity.isDestroyed() && MacroRecorder.this.getInstance().isRecording()) {
                            if (iconOn)
                                icon.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        icon.setBackgroundResource(R.drawable.rec_on);
                                    }
                                });
                            else
                                icon.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        icon.setBackgroundResource(R.drawable.rec_off);
                                    }
                                });
                            iconOn = !iconOn;
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }
                        // Removal is also posted to the UI thread, and only happens if the icon
                        // still has a parent.
                        if (icon.getParent() != null)
                            icon.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((ViewGroup) icon.getParent()).removeView(icon);
                                }
                            });
                    }
                });
            }

        }
    }

    /**
     * True between startRecording and stopRecording; it gates addAction and both indicators.
     */
    private boolean recording = false;
    private ShiftImageButton recordIcon;
    /**
     * Target of the latest startRecording; kept after stopRecording, so isRecordingMacro still
     * matches it afterwards.
     */
    Macro macro;

    /**
     * Lazily creates the single shared instance, without synchronization.
     */
    public static MacroRecorder getInstance() {
        if (instance == null)
            instance = new MacroRecorder();
        return instance;
    }

    private static MacroRecorder instance;

    /**
     * Cloned actions in record order; read by ActionGeneratorThread and cleared by startRecording
     * and ActionGeneratorCallback.
     */
    ArrayList<Action> recordedActions =
            new ArrayList<Action>();

    /**
     * Triggered by the stop button; does nothing unless the current activity is a SetupActivity,
     * and recording stays on until the generator's callback ends it.
     */
    private void startActionGenerator() {
        Activity activity = IRControlApplication.getCurrentActivity();
        if (activity instanceof SetupActivity) {
            SetupActivity sa = (SetupActivity) activity;
            Fragment bb = sa.getCurrentFragment();
            // Switching tabs makes a
            // MacroSetupFragment available for the callback to edit the macro in.
            if (!(bb instanceof MacroSetupFragment)) {
                sa.selectMacrosTab();
            }
            ThreadPool.execute(new ActionGeneratorThread(this, activity), "Macro Recorder Action Generator");
        }
    }

    /**
     * Removes the stop button only once recording is off, so stopRecording has to be called first;
     * recordIcon keeps its reference afterwards.
     */
    public void removeIndicator(Activity activity) {
        if (recordIcon != null && !recording) {
            RelativeLayout l = (RelativeLayout) activity.findViewById(R.id.titlelayout);
            l.removeView(recordIcon);
        }
    }

    /**
     * Ignored unless recording; only blocking actions are kept, and a clone is stored instead of
     * the caller's object.
     */
    public void addAction(Action a) {
        if (recording && a.isBlocking()) {
            recordedActions.add(a.clone());
        }
    }


    /**
     * m must not be null; it is compared with the macro of the latest startRecording.
     */
    public boolean isRecordingMacro(Macro m) {
        return m.equals(macro);
    }

    /**
     * Returns a new array, so the caller's copy does not change when the buffer does.
     */
    public Action[] getRecordedActions() {
        return recordedActions.toArray(new Action[recordedActions.size()]);
    }

    public Macro getMacro() {
        return macro;
    }

    /**
     * Adds nothing unless recording. In a SetupActivity it adds a stop button to the title bar
     * whose click runs startActionGenerator; in a TabControlpageActivity it starts a blinking
     * RecordIcon. Each call adds a new view, and recordIcon holds only the latest stop button.
     */
    public void showIndicator(Activity activity) {
        if (activity instanceof SetupActivity) {
            if (recording) {
                RelativeLayout l = (RelativeLayout) activity.findViewById(R.id.titlelayout);
                recordIcon = new ShiftImageButton(l.getContext());
                recordIcon.setImageResource(R.drawable.rec_stop);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 53 : 73), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 53 : 73));
                lp.setMargins(0, ScreenLayout.applyScale(10), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 100 : 120), 10);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                recordIcon.setLayoutParams(lp);
                l.addView(recordIcon);

                recordIcon.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View thisView) {
                        startActionGenerator();
                    }
                });
            }
        } else if (activity instanceof TabControlpageActivity) {
            if (recording) {
                RecordIcon ri = new RecordIcon();
                ri.showIcon(activity);
            }
        }
    }

    /**
     * A second call while recording only logs, keeping the current macro and buffer.
     */
    public void startRecording(Macro macro) {
        if (recording)
            Log.logWithoutThrowable("MacroRecroder is already running for macro" + this.macro.getId(), LogCategory.CORE);
        else {
            this.macro = macro;
            recordedActions.clear();
            recording = true;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Only clears the flag; the buffer and macro stay until cleared elsewhere, and the blink
     * thread sees the change within about a second.
     */
    public void stopRecording() {
        recording = false;
    }
}
