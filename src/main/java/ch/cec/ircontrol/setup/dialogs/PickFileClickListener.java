/*
 * Opens a new picture file picker on each throttled click, hosted by the channel dialog's
 * activity, which feeds its choice back into that dialog.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.editor.ThrottledClickListener;

class PickFileClickListener extends ThrottledClickListener
{
    final ChannelEditDialog dialog;

    PickFileClickListener(ChannelEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override public void onThrottledClick(View v) {
        FilePickerDialog fpd = new FilePickerDialog(this, this.dialog.hostActivity);
        fpd.show();

    }
}
