/*
 * Counts the channel form as valid only when both the name and the picture field hold at least one
 * character.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.editor.Validator;

class ChannelFormValidator implements Validator {
    final ChannelEditDialog dialog;

    ChannelFormValidator(ChannelEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean isValid() {
        return dialog.nameField.getText().length() > 0 && dialog.pictureField.getText().length() > 0;
    }
}
