/*
 * Enables the tab edit dialog's OK button exactly when the form reports its validation state as
 * passing.
 */
package ch.cec.ircontrol.setup.controls;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.Validator;

class ValidityListener implements FormBuilder.StateChangeListener {
    final TabEditDialog dialog;

    ValidityListener(TabEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onStateChanged(Validator rule, boolean enabled) {
        dialog.getOk().setEnabled(enabled);
    }
}
