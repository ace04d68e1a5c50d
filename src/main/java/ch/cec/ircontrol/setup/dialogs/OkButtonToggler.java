/*
 * Enables the channel dialog's OK button whenever the form reports a valid state and disables it
 * otherwise.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.Validator;

class OkButtonToggler implements FormBuilder.StateChangeListener {
    final ChannelEditDialog dialog;

    OkButtonToggler(ChannelEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onStateChanged(Validator validator, boolean valid) {
        dialog.getOk().setEnabled(valid);
    }
}
