/*
 * Opens a page picker for the tab edit dialog's view-link field, listing only View pages from the
 * tab control editor's device store; ViewLinkPickerDialog reports the choice back through this
 * listener's dialog.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.PageType2;

class ViewLinkClickListener extends ThrottledClickListener {
    final TabEditDialog dialog;

    ViewLinkClickListener(TabEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onThrottledClick(View v) {
        Activity parent = IRControlApplication.getCurrentActivity();
        ViewLinkPickerDialog dlg = new ViewLinkPickerDialog(this, parent);
        dlg.show();
        dlg.setDeviceStore(dialog.tab.getDeviceStore());
        dlg.loadPages(new PageType2[]{PageType2.View});
    }
}
