/*
 * Callback for a locked item's editor: on any result it refreshes that item's state and
 * invalidates the import adapter so the row is redrawn.
 */
package ch.cec.ircontrol.data;

import ch.cec.ircontrol.setup.DialogActivity;

class ResultListener implements DialogActivity.ResultCallback {

    final ApplyHandler applyHandler;

    final TransferItem item;

    ResultListener(ApplyHandler applyHandler, TransferItem item) {
        this.applyHandler = applyHandler;
        this.item = item;
    }

    @Override
    public void onResult(Object result) {
        item.refreshState();
        applyHandler.activity.importAdapter.notifyDataSetInvalidated();
    }

}
