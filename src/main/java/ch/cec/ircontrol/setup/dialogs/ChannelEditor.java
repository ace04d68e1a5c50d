/*
 * Opens the channel dialog as soon as it is constructed and holds the channel being edited. After
 * OK, that channel is either the updated entry or a newly created one. The dialog calls
 * onChannelSaved after that change; it does nothing here, so subclasses override it to react.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.widget.ScreenLayout;

public class ChannelEditor {

    DirectoryEntry channel;

    /**
     * Create a popup to add or edit a channel
     */
    public ChannelEditor(Activity context, DirectoryEntry channel) {
        this.channel = channel;
        int width = ScreenLayout.isLargeScreen() ? 500 : 750;
        int height = ScreenLayout.isLargeScreen() ? 280 : 350;
        ChannelEditDialog dialog = new ChannelEditDialog(this, context, ScreenLayout.applyScale(width), ScreenLayout.applyScale(height), channel, context);
        dialog.show();
    }

    public DirectoryEntry getChannel() {
        return channel;
    }

    /**
     * Notification about a new or changed channel
     */
    public void onChannelSaved() {
    }

}
