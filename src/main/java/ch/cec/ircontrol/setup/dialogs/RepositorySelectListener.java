/*
 * Puts the add-category form into repository mode: it checks this option and unchecks the other,
 * then clears and disables the path field and browse button, since a repository category is
 * validated on its name alone.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;
import android.widget.ImageButton;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;

class RepositorySelectListener extends ThrottledClickListener {

	final AddCategoryDialog owner;
	final FormBuilder builder;
	final ImageButton browseButton;
	
	RepositorySelectListener(AddCategoryDialog owner, FormBuilder b, ImageButton browseButton) {
		this.owner = owner;
		this.builder = b;
		this.browseButton = browseButton;
	}
	@Override
	public void onThrottledClick(View v) {
		owner.sdCardButton.setChecked(false);
		owner.repositoryButton.setChecked(true);
		builder.setFocusStyle(owner.pathField, false);
		owner.pathField.setEnabled(false);
		owner.pathField.setText("");
		browseButton.setEnabled(false);
	}

}
