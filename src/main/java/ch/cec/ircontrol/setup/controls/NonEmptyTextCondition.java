/*
 * Passes only while the tab edit dialog's view-link text field holds at least one character.
 */
package ch.cec.ircontrol.setup.controls;

import ch.cec.ircontrol.editor.Validator;

class NonEmptyTextCondition implements Validator {
    final TabEditDialog dialog;

    NonEmptyTextCondition(TabEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean isValid() {
        return dialog.textInput.getText().length() != 0;
    }
}
