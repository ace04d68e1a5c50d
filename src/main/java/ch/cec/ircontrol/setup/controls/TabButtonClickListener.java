/*
 * Handles the tab edit dialog's Edit button by opening a TabButtonDialog on the dialog's tabButton
 * editor, with delete disabled, directly on its data page.
 */
package ch.cec.ircontrol.setup.controls;

import android.view.View;

import ch.cec.ircontrol.editor.ThrottledClickListener;

class TabButtonClickListener extends ThrottledClickListener {
    final TabEditDialog dialog;

    TabButtonClickListener(TabEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onThrottledClick(View v) {
        TabButtonDialog dlg = new TabButtonDialog(this);
        dlg.setEditedControl(dialog.tabButton);
        dlg.disableDelete();
        dlg.openDataPage();
    }
}
