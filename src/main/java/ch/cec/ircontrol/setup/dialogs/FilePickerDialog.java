/*
 * Picture chooser that, on OK, copies the selected file into the picture field of the channel
 * dialog reached through its listener.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

class FilePickerDialog extends PictureSelectDialog {
    final PickFileClickListener listener;

    FilePickerDialog(PickFileClickListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override public void onOkClicked() {
        listener.dialog.pictureField.setText( getSelectedFile() );
        super.onOkClicked();
    }
}
