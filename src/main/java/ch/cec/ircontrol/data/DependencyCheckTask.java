/*
 * Editor page for a non-locked import item. conflictAction and newName hold the item's import mode
 * and label from when the page was opened. OK shows an UpdatingDialog and runs DependencyCheck on
 * a worker thread. Cancel schedules a RefreshList 100 ms later, and closing refreshes the selected
 * row.
 */
package ch.cec.ircontrol.data;

import android.view.View;

import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

class DependencyCheckTask extends ElementEditor {

    final ApplyHandler applyHandler;

    final TransferItem item;

    final TransferItem.ConflictAction conflictAction;

    final String newName;

    /**
     * Set to true on the UI thread by CompleteChecker once the check has ended.
     */
    boolean finished;

    DependencyCheckTask(ApplyHandler applyHandler, TransferItem parent, TransferItem item, String newName,
            TransferItem.ConflictAction conflictAction) {
        super(parent);
        this.applyHandler = applyHandler;
        this.item = item;
        this.newName = newName;
        this.conflictAction = conflictAction;
    }

    @Override
    public void closePage() {
        super.closePage();
        ((TransferItem) applyHandler.activity.listPanel.getSelectedItem()).refreshState();
        applyHandler.activity.importAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // RefreshList runs 100 ms later through the layout's message queue, not here.
        applyHandler.activity.contentLayout.postDelayed(new RefreshList(this), 100L);
    }

    @Override
    public void onOk() {
        super.onOk();
        // Dialog size in unscaled units is 400 by 250 on large screens and 540 by 350 otherwise.
        int width = ScreenLayout.isLargeScreen() ? 400 : 540;
        int height = ScreenLayout.isLargeScreen() ? 250 : 350;
        UpdatingDialog dialog = new UpdatingDialog(this, applyHandler.activity, ScreenLayout.applyScale(width),
                ScreenLayout.applyScale(height));
        // Both buttons are hidden; CompleteChecker closes the dialog when the check ends.
        dialog.getOk().setVisibility(View.INVISIBLE);
        dialog.getCancel().setVisibility(View.INVISIBLE);
        dialog.show(null);
        ThreadPool.execute(new DependencyCheck(this, dialog), "Dependencis Checker");
    }

}
