/*
 * File browser whose OK puts the selected file's absolute path into the path field of the
 * add-category form, reached through the browse listener's owner.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

import java.io.File;

import ch.cec.ircontrol.setup.controls.FileBrowser;

class DirectoryChooserDialog extends FileBrowser {
	
	final BrowseClickListener browseListener;
	
	DirectoryChooserDialog(BrowseClickListener browseListener, Activity activity) {
		super(activity);
		this.browseListener = browseListener;
	}
	
	@Override
	public void onOkClicked() {
		File selectedFile = getSelectedFile();
		browseListener.owner.pathField.setText(selectedFile.getAbsolutePath());
		super.onOkClicked();
	}
  	  
}
