/*
 * Opens a directory chooser in select mode, rooted at external storage, when the browse button is
 * pressed; the chooser then fills the owning form's path field.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.os.Environment;
import android.view.View;

import ch.cec.ircontrol.editor.ThrottledClickListener;

class BrowseClickListener extends ThrottledClickListener {
	final AddCategoryDialog owner;
	BrowseClickListener(AddCategoryDialog owner) {
		this.owner = owner;
	}
	@Override
	public void onThrottledClick(View v) {
		DirectoryChooserDialog dlg = new DirectoryChooserDialog(this, owner.getActivity());
		dlg.showDirectory(Environment.getExternalStorageDirectory());
		dlg.setTitle("Select Directory");
		dlg.enableSelectMode();
		dlg.loadDirectory(Environment.getExternalStorageDirectory());
	}
}
