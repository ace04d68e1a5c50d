/*
 * Worker-thread step that runs after a device command's editor chose change-all. It finds the root
 * owner of the action item. If that root is a page, it renames device references between the
 * editor's current id and the command's stored device. It then posts FinishUpdate to the UI
 * thread.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

class TargetUpdateTask extends NoOpTask {

    final ActionUpdateDialog dialog;

    TargetUpdateTask(ActionUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        String newId = ((ChangeAllReferencesDecorator) dialog.editor).getCurrentId();
        TransferItem owner = dialog.item;
        // Walks up the owner chain to its root. Only a page root gets the rename, but FinishUpdate
        // is posted in every case.
        while (owner.getOwner() != null) {
            owner = owner.getOwner();
        }
        if (owner instanceof PageItem) {
            String oldId = ((DeviceCommand) dialog.item.action).getDevice();
            owner.renameReferences(new DeviceItem(null, newId), newId, oldId);
        }
        ThreadPool.postToUiThread(new FinishUpdate(this));
    }

}
