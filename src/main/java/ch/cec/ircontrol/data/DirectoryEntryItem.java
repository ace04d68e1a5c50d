/*
 * Shows one entry of a device directory as a fixed leaf of the transfer tree: it is always locked,
 * has no children and never renames anything. Its single reference is a picture binding built from
 * the entry's bitmap. Dismissing its dialog opens a channel editor on the entry; once the channel
 * is saved, the editor refreshes the item and reports the entry.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.dialogs.ChannelEditor;

public class DirectoryEntryItem extends TransferItem {
    private DeviceDirectory.DirectoryEntry entry;

    public DirectoryEntryItem(TransferItem parent, DeviceDirectory.DirectoryEntry theEntry) {
        super(parent);
        entry = theEntry;
    }

    @Override
    public void addContent(RelativeLayout layout) {
        addLabel(layout, "Directory Entry", 6);
        addLabel(layout, entry.getName(), 350);
        addControls(layout);
    }

    @Override
    public boolean renameReferences(TransferItem changedItem, String oldId, String newId) {
        return false;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof DirectoryEntryItem) {
            // Entries match by name, because the other item's sort key is its entry name.
            return entry.getName().equals(((DirectoryEntryItem) object).getSortKey());
        }
        return super.equals(object);
    }

    @Override
    public String getDefaultName() {
        return entry.getName();
    }

    @Override
    public ControlBinding[] getReferences() {
        // Unlike DeviceItem, this does not filter out bitmaps under "int/" or equal to "NONE".
        return new ControlBinding[]{
                new ControlBinding(ControlBinding.TargetType.PICTURE, entry.getBitmap())
        };
    }

    @Override
    public String getSortKey() {
        return entry.getName();
    }

    @Override
    public TransferItem[] getChildren() {
        return new TransferItem[0];
    }

    @Override
    protected int getKind() {
        return 11;
    }

    @Override
    public String getDescription() {
        return "Directory Entry";
    }

    @Override
    public void onDialogDismissed(final DialogActivity.ResultCallback callback) {
        final Activity activity = IRControlApplication.getCurrentActivity();
        // The editor gets the current activity. The callback must be non-null, because it is
        // called without a check once the channel is saved.
        new ChannelEditor(activity, entry) {
            @Override
            public void onChannelSaved() {
                super.onChannelSaved();
                DirectoryEntryItem.this.refreshState();
                callback.onResult(entry);
            }
        };
    }
}
