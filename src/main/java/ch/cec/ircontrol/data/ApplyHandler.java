/*
 * Apply-button handler. A locked item opens its own editor, with a ResultListener that refreshes
 * the row. Any other item starts a DependencyCheckTask, which records the item's current label and
 * import mode.
 */
package ch.cec.ircontrol.data;

import android.view.View;

import ch.cec.ircontrol.editor.ThrottledClickListener;

class ApplyHandler extends ThrottledClickListener {

    final DataTransferActivity activity;

    ApplyHandler(DataTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onThrottledClick(View v) {
        TransferItem item = (TransferItem) activity.listPanel.getSelectedItem();
        if (item.isLocked()) {
            item.onDialogDismissed(new ResultListener(this, item));
        } else {
            TransferItem.ConflictAction targetAction = item.getImportMode();
            String targetName = item.getLabel();
            new DependencyCheckTask(this, item, item, targetName, targetAction).openDataPage();
        }
    }

}
