/*
 * Control editor for a tab's button that reports back to the tab edit dialog: cancel closes that
 * dialog, and OK saves and closes it.
 */
package ch.cec.ircontrol.setup.controls;

import ch.cec.ircontrol.setup.activity.ControlEditorActivity;

class TabButtonDialog extends ControlEditorActivity {

    final TabButtonClickListener l;

    TabButtonDialog(TabButtonClickListener l) {
        super();
        this.l = l;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        l.dialog.cancelEdit();
    }

    @Override
    public void onOk() {
        super.onOk();
        l.dialog.saveAndClose();

    }
}
