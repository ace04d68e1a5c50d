/*
 * Dialog form for the name and picture file of a directory channel, used by ChannelEditor both to
 * add and to edit. fillContent lays out the two fields and wires a file picker to the picture
 * field. It also ties the OK button to a validator that needs both fields filled. onOkClicked
 * writes the fields into the owner's channel, creating one when there is none, and then notifies
 * the owner.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.widget.ScreenLayout;

class ChannelEditDialog extends SetupDialog {
    /**
     * Package-visible so the validator and the file picker helpers in this package can read and
     * fill them.
     */
    EditText nameField;
    EditText pictureField;

    final ChannelEditor owner;
    final DirectoryEntry channel;
    /**
     * Activity that hosts the picture file picker.
     */
    final Activity hostActivity;

    ChannelEditDialog(ChannelEditor owner, Activity activity, int width, int height, DirectoryEntry channel, Activity hostActivity) {
        super(activity, width, height);
        this.owner = owner;
        this.channel = channel;
        this.hostActivity = hostActivity;
    }

    @Override public void fillContent(RelativeLayout rl, Object value) {

        int labelTextSize = ScreenLayout.isLargeScreen() ? 20 : 30;
        setTitle(channel != null ? "Edit Channel" : "Add Channel");

        // Three columns: the label, the field, and the inline icon from addLupeInline beside the
        // picture field.
        FormBuilder builder = new FormBuilder(rl, 3);
        builder.setDarkTheme();
        builder.setTextSize( ScreenLayout.textSize(labelTextSize) );
        builder.setCurrentY(ScreenLayout.applyScale(30) );
        builder.setMarginLeft(ScreenLayout.applyScale(13) );
        if (ScreenLayout.isLargeScreen())
            builder.setColumnWidths(new int[] { ScreenLayout.applyScale(80), ScreenLayout.applyScale(300), ScreenLayout.applyScale(50) });
        else
            builder.setColumnWidths(new int[] { ScreenLayout.applyScale(120), ScreenLayout.applyScale(450), ScreenLayout.applyScale(50) });

        builder.addSimpleLabel("Name");
        nameField  = builder.addEditText( FormBuilder.InputKind.text);
        builder.setFocusStyle(nameField, true);
        builder.nextRow();
        builder.addSimpleLabel("Picture");
        pictureField = builder.addEditText( FormBuilder.InputKind.text );
        builder.setFocusStyle(pictureField, true);
        ImageView lupe = builder.addLupeInline();
        lupe.setOnClickListener(new PickFileClickListener(ChannelEditDialog.this));
        builder.setValidator(new ChannelFormValidator(this));
        builder.setStateListener( new OkButtonToggler(this) );
        // When editing, the fields start with the channel's current name and picture.
        if (channel != null) {
            nameField.setText(channel.getName());
            pictureField.setText(channel.getBitmap());
        }
    }

    @Override public void onOkClicked() {
        // This checks the owner's channel, which ChannelEditor sets to the same entry passed here.
        // A new entry is stored on the owner so that getChannel returns it. The owner is notified
        // before the base OK handling runs.
        if (owner.channel!=null) {
            owner.channel.setName( nameField.getText().toString() );
            owner.channel.setBitmap( pictureField.getText().toString() );
        } else {
            owner.channel = DeviceDirectory.createEntry( nameField.getText().toString(), pictureField.getText().toString() );
        }
        owner.onChannelSaved();
        super.onOkClicked();
    }

}
