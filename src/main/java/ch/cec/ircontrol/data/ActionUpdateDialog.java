/*
 * Editor dialog for an ActionItem. On dismissal it commits the editor and passes the action to the
 * callback. If change-all was chosen, it shows progress and runs TargetUpdateTask on a worker
 * thread, which later sets done through FinishUpdate; otherwise done is set at once.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.ActionSetupDialog;
import ch.cec.ircontrol.util.ThreadPool;

class ActionUpdateDialog extends ActionSetupDialog {

    final ActionItem item;

    final DialogActivity.ResultCallback callback;

    final ActionEditor editor;

    /**
     * Becomes true once all dismissal work has ended, either immediately or after the reference
     * update finishes.
     */
    boolean done = false;

    ActionUpdateDialog(ActionItem item, Activity activity, ActionEditor editor, DialogActivity.ResultCallback callback) {
        super(activity);
        this.item = item;
        this.editor = editor;
        this.callback = callback;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        editor.commit();
        if (callback != null) {
            callback.onResult(item.action);
        }
        if (editor instanceof ChangeAllReferencesDecorator && ((ChangeAllReferencesDecorator) editor).isChangeAll()) {
            showProgress();
            ThreadPool.execute(new TargetUpdateTask(this), "Target Update Processor");
        } else {
            done = true;
        }
    }

}
