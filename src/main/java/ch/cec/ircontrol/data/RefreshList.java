/*
 * Scheduled after a cancelled dependency check: refreshes the item's state, the activity's list
 * and the import adapter's views.
 */
package ch.cec.ircontrol.data;

class RefreshList implements Runnable {

    final DependencyCheckTask task;

    RefreshList(DependencyCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.item.refreshState();
        task.applyHandler.activity.refreshItems();
        task.applyHandler.activity.importAdapter.notifyDataSetInvalidated();
    }

}
