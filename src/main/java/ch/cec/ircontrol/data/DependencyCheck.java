/*
 * Worker-thread part of applying an import item. It renames the item according to its import mode,
 * together with the single device of a learning gateway, and then enables or disables the item for
 * IGNORE. It then waits briefly for the progress dialog to attach. Finally it posts
 * CompleteChecker to the UI thread, which closes that dialog.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.data.TransferItem.ConflictAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

class DependencyCheck extends NoOpTask {

    final DependencyCheckTask task;

    final SetupDialog dialog;

    DependencyCheck(DependencyCheckTask task, SetupDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Outside RENAME mode an earlier rename is undone: the item is renamed from newName, the
        // label it had, back to its display name; a null newName leaves names untouched.
        if (!ConflictAction.RENAME.equals(task.item.getImportMode())) {
            if (task.newName != null) {
                task.applyHandler.activity.applyRename(task.item, task.newName, task.item.getDisplayName());
                // For a learning gateway with exactly one device in the archive, that device takes
                // the gateway's mode and an empty label, and is renamed from newName back to its
                // display name.
                if (task.item instanceof GatewayItem && ((GatewayItem) task.item).getGateway().supportsLearning()) {
                    Device2[] devices = ArchiveManager.getInstance().getControlsByGateway(task.item.getDisplayName());
                    if (devices.length == 1) {
                        DeviceItem deviceItem = ArchiveManager.getInstance().findItem(devices[0].getId(), DeviceItem.class);
                        if (deviceItem != null) {
                            deviceItem.setImportMode(task.item.getImportMode());
                            deviceItem.setLabel("");
                            task.applyHandler.activity.applyRename(deviceItem, task.newName, deviceItem.getDisplayName());
                        }
                    }
                }
            }
        } else {
            // In RENAME mode the rename runs when newName is null or differs from the current
            // label. The item is renamed to its current label, from newName if the mode captured
            // at the start was RENAME, otherwise from its default name.
            if (task.newName == null || !task.newName.equals(task.item.getLabel())) {
                String label = task.item.getDefaultName();
                if (ConflictAction.RENAME.equals(task.conflictAction)) {
                    label = task.newName;
                }
                task.applyHandler.activity.applyRename(task.item, label, task.item.getLabel());
                // A learning gateway with exactly one device in the archive brings that device
                // along. The device takes the gateway's mode and label and is renamed from its
                // default name to that label. With zero or several devices, only the gateway is
                // renamed.
                if (task.item instanceof GatewayItem && ((GatewayItem) task.item).getGateway().supportsLearning()) {
                    Device2[] devices = ArchiveManager.getInstance().getControlsByGateway(task.item.getLabel());
                    if (devices.length == 1) {
                        DeviceItem deviceItem = ArchiveManager.getInstance().findItem(devices[0].getId(), DeviceItem.class);
                        if (deviceItem != null) {
                            deviceItem.setImportMode(task.item.getImportMode());
                            deviceItem.setLabel(task.item.getLabel());
                            task.applyHandler.activity.applyRename(deviceItem, deviceItem.getDefaultName(), task.item.getLabel());
                        }
                    }
                }
            }
        }
        // Being in IGNORE mode now disables the item. Having been IGNORE when the task was
        // created, and no longer being so, enables it again. Either case refreshes the list.
        if (ConflictAction.IGNORE.equals(task.item.getImportMode())) {
            ArchiveManager.getInstance().disableItem(task.item);
        } else if (ConflictAction.IGNORE.equals(task.conflictAction)) {
            ArchiveManager.getInstance().enableItem(task.item);
        }
        if (ConflictAction.IGNORE.equals(task.item.getImportMode()) || ConflictAction.IGNORE.equals(task.conflictAction)) {
            task.applyHandler.activity.refreshItems();
        }
        // wait until the dialog is attached to its activity
        int cnt = 0;
        // Polls every 50 ms at most 50 times, about 2.5 s in all, and then continues even if the
        // dialog is still unattached.
        while (dialog.getDialogActivity() == null && cnt < 50) {
            ThreadPool.sleepQuietly(50L);
            cnt++;
        }
        ThreadPool.postToUiThread(new CompleteChecker(this));
    }

}
