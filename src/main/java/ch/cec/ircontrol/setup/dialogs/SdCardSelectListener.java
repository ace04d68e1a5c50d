/*
 * Puts the add-category form into SD card mode: it unchecks the repository option and enables the
 * path field and browse button. The path is cleared, so a directory must be entered or chosen
 * before the validator accepts the form.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;
import android.widget.ImageButton;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;

class SdCardSelectListener extends ThrottledClickListener {

	final AddCategoryDialog owner;
	final FormBuilder builder;
	final ImageButton browseButton;
	
	SdCardSelectListener(AddCategoryDialog owner, FormBuilder b, ImageButton browseButton) {
		this.owner = owner;
		this.builder = b;
		this.browseButton = browseButton;
	}

	@Override
	public void onThrottledClick(View v) {
		owner.sdCardButton.setChecked(true);
		owner.repositoryButton.setChecked(false);
		builder.setFocusStyle(owner.pathField, true);
		owner.pathField.setEnabled(true);
		owner.pathField.setText("");
		browseButton.setEnabled(true);
	}
}
