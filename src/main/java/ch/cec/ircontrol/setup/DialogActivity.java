/*
 * Hosts modal setup dialogs in their own activity, one activity per dialog. show pushes a
 * DialogEntry onto a static stack shared by every instance, then starts this activity for a result
 * from the current activity. onCreate takes the top entry, places its dialog in a scrollable
 * layout and fills it with the entry's data. deliverResult passes a value to the top entry's
 * callback, and closeDialog pops and releases that entry before finishing. getController and
 * getEditorScreen always look at the bottom entry, whose owner is the activity that opened the
 * oldest dialog still on the stack.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.PageView;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.setup.activity.SystemUiHelper;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.Stack;

public class DialogActivity extends Activity implements PageView {


    /**
     * Static, so entries outlive any single DialogActivity; the top entry belongs to the newest
     * dialog and the bottom one to the oldest.
     */
    private static Stack<DialogEntry> dialogStack = new Stack<>();
    private BaseDialog dialogView;
    private RelativeLayout rootLayout;
    private RelativeLayout headerLayout;
    /**
     * The orientation at creation time, restored in onResume if the device has rotated since.
     */
    private int originalOrientation;

    public static DialogEntry show(BaseDialog dialog, Object ownerData) {
        // The owner is whatever activity is current, which may itself be a DialogActivity when
        // dialogs are nested.
        Activity owner = IRControlApplication.getCurrentActivity();
        DialogEntry entry = new DialogEntry(dialog, owner, ownerData);
        // The entry is pushed before the activity starts, because onCreate reads it from the top
        // of the stack.
        dialogStack.add(entry);

        Intent intent = new Intent(IRControlApplication.getInstance().getApplicationContext(), DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Every dialog is started with request code 0.
        owner.startActivityForResult(intent, 0);

        // Callers get the entry back so they can attach a ResultCallback through setCallback.
        return entry;
    }

    public static void dismissAll() {
        // Releasing nulls each entry's references but finishes no activity; only the stack is
        // emptied.
        for (DialogEntry entry: dialogStack) {
            entry.release();
        }
        dialogStack.clear();
    }

    public static int getStackDepth() {
        return dialogStack.size();
    }

    @Override
    public View getView() {
        return headerLayout;
    }

    @Override
    public void setBackClickListener(View.OnClickListener listener) {

    }

    protected void deliverResult(Object result) {
        // Requires a non-empty stack, since Stack.peek throws EmptyStackException when it is
        // empty. The callback is skipped if none was set.
        DialogEntry current = dialogStack.peek();
        current.deliverResult(result);
    }

    @Override
    public void setTitle(java.lang.String title) {

    }

    @Override
    public PageBuilder getController() {
        // Uses index 0, the oldest entry, so nested dialogs still reach the first owner's
        // controller. That owner must implement PageView or the cast throws ClassCastException,
        // and an empty stack throws ArrayIndexOutOfBoundsException.
        Activity owner = dialogStack.get(0).getOwner();
        return ((PageView) owner).getController();
    }

    @Override
    public boolean isPageAvailable(java.lang.String pageName) {
        return false;
    }

    public interface ResultCallback {
        void onResult(Object result);
    }

    /**
     * Ties a dialog to the activity that opened it, the data it is filled with and an optional
     * result callback.
     */
    public static class DialogEntry {

        private BaseDialog dialog;
        private Object data;
        private ResultCallback callback;
        private Activity owner;


        public DialogEntry(BaseDialog dialog, Activity owner, Object data) {
            this.dialog = dialog;
            this.data = data;
            this.owner = owner;
        }

        /**
         * Drops every reference, so neither the dialog nor the owner activity is held through this
         * entry any more.
         */
        public void release() {
            dialog = null;
            data = null;
            owner = null;
            callback = null;

        }

        public void setCallback(ResultCallback callback) {
            this.callback = callback;
        }

        public void deliverResult(Object result) {
            if (callback != null) {
                callback.onResult(result);
            }
        }

        public Activity getOwner() {
            return owner;
        }

        public BaseDialog getDialog() {
            return dialog;
        }

        public Object getData() {
            return data;
        }
    }

    protected void closeDialog() {
        try {
            if (dialogStack.size() > 0) {
                // The entry is popped only when one exists, but the activity is finished either
                // way.
                DialogEntry topEntry = dialogStack.pop();
                topEntry.release();
            }
            finish();
            // Zero animation ids turn off the closing transition, matching the no-animation flag
            // used in show.
            overridePendingTransition(0, 0);
        } catch (Exception ex) {
            Log.logThrowable("Error while closing DialogActivity ", LogCategory.UI, ex);
        }

    }

    public SetupPage2 getEditorScreen() {
        SetupPage2 retValue = null;
        // Like getController, this reads the oldest owner, and it returns null unless that owner
        // is a ScreenEditorActivity.
        Activity owner = dialogStack.get(0).getOwner();
        if (owner instanceof ScreenEditorActivity) {
            retValue = ((ScreenEditorActivity) owner).getPage();
        }
        return retValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (dialogView != null) {
            dialogView.onResultReceived(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (dialogView != null) {
            // Back is routed to the dialog's own close; with no dialog attached, back does
            // nothing.
            dialogView.close();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // An empty stack leaves the activity with no content. It is logged and the activity is
            // finished.
            if (dialogStack.size() == 0) {
                Log.logWithoutThrowable("DialogActivity was called with empty Dialog Stack", LogCategory.CORE);
                finish();
                return;
            }
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                w.setStatusBarColor(Color.BLACK);
                w.setNavigationBarColor(Color.DKGRAY);

            }

            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Uses peek, not pop, so the entry stays on the stack until closeDialog removes it.
            DialogEntry current = dialogStack.peek();

            dialogView = current.getDialog();

            dialogView.setDialogActivity(this);

            // The navigation bar is hidden only when the dialog reports that it is not showing.
            if (!dialogView.isShowing()) {
                SystemUiHelper.setNavigationVisible(this, false);
            }

            rootLayout = new RelativeLayout(this);

            Activity owner = current.getOwner();

            rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            setContentView(rootLayout);
            rootLayout.setEnabled(false);

            LockableScrollView scrollView = new LockableScrollView(rootLayout.getContext());
            RelativeLayout.LayoutParams scrollLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(scrollLayoutParams);
            rootLayout.addView(scrollView);

            RelativeLayout linearLayout = new RelativeLayout(scrollView.getContext());
            RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(linearLayoutParams);
            scrollView.addView(linearLayout);

            // The dialog sits inside a RelativeLayout within a LockableScrollView, so content
            // taller than the screen can scroll.
            linearLayout.addView(dialogView);

            // The view is attached before populateContent, so the dialog fills its content while
            // already in the view hierarchy.
            dialogView.populateContent(current.getData());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setAllowReturnTransitionOverlap(false);
            }

            originalOrientation = IRControlApplication.getInstance().getResources().getConfiguration().orientation;

            // Posted rather than called directly, so onShown runs on a later pass of the UI
            // thread, after onCreate has returned.
            ThreadPool.postToUiThread(new NoOpTask() {
                @Override
                public void run() {
                    dialogView.onShown();
                }
            });

        } catch (Exception ex) {
            Log.logThrowable("Error while creating Dialog Activity", LogCategory.UI, ex);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dialogView is null when onCreate returned early on an empty stack; the guard keeps
        // onDestroy from failing in that case.
        if (dialogView != null) dialogView.restoreInputMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            int orientation = IRControlApplication.getInstance().getResources().getConfiguration().orientation;
            // For example, an activity created in portrait and resumed in landscape requests
            // portrait. Any original value other than portrait requests landscape.
            if (orientation != originalOrientation) {
                if (Configuration.ORIENTATION_PORTRAIT == originalOrientation) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        } catch (IllegalStateException e) {
            // The failure is only logged, so the soft input mode and the layout request below are
            // still applied.
            Log.logVerbose("Due to restrction of Android OS, it is not possible to change screen orientation", LogCategory.UI);
        }

        Window window = getWindow();
        if (window != null) {
            // This replaces the hidden-keyboard mode set in onCreate, so from the first resume on,
            // the window resizes for the keyboard.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (dialogView != null) dialogView.requestLayout();
    }

}
