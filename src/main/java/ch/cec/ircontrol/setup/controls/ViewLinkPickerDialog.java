/*
 * Page picker whose OK puts the chosen page's file name into the tab edit dialog's view-link field
 * and sets the tab control editor's width and height to the page's base size before the picker's
 * own OK handling runs.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;

import ch.cec.ircontrol.setup.SetupPage2;

class ViewLinkPickerDialog extends ch.cec.ircontrol.setup.dialogs.PagePickerDialog {

    final ViewLinkClickListener l;

    ViewLinkPickerDialog(ViewLinkClickListener l, Activity parent) {
        super(parent);
        this.l = l;
    }

    @Override
    public void onOkClicked() {
        SetupPage2 page2 = getSelectedPage();
        l.dialog.textInput.setText(page2.getFileName());
        l.dialog.tab.setWidth(page2.getBasePageWidth());
        l.dialog.tab.setHeight(page2.getBasePageHeight());
        super.onOkClicked();
    }

}
