/*
 * Opens a form dialog to edit a picture category's name and directory path. Both are written back
 * into the given FileEntry only on OK. A validator keeps OK enabled only while both fields are
 * non-empty. A magnifier button beside the path opens a directory browser on external storage, and
 * its selection fills the path field. After the entry is updated, onSaved runs; its body is empty,
 * so subclasses can override it.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;

public class PictureCategoryEditor {

	/**
	 * Held by reference and changed in place on OK, so the caller's object sees the edits.
	 */
	private FileEntry category;
	
	public PictureCategoryEditor(FileEntry category) {
		this.category = category;
	}
	
	public void onSaved() {}
	
	public void showEditDialog(Activity activity) {
		 BaseDialog dialog = new BaseDialog(activity, ScreenLayout.scaleValue(300), ScreenLayout.scaleValue(120), ScreenLayout.scaleValue(600), ScreenLayout.scaleValue(400)) {
			private EditText nameField;
			private EditText pathField;

			@Override
			public void fillContent(RelativeLayout content, Object param) {
				// Three columns hold label, field and magnifier button, widths 150, 300 and 70
				// scaled.
				FormBuilder formBuilder = new FormBuilder(content, 3);
		        formBuilder.setCurrentY(ScreenLayout.scaleValue(20));
		        formBuilder.setMarginLeft(ScreenLayout.scaleValue(15));
		        int[] widths = new int[] { ScreenLayout.scaleValue(150), ScreenLayout.scaleValue(300), ScreenLayout.scaleValue(70) };
		        formBuilder.setColumnWidths(widths);		
				formBuilder.addSimpleLabel("Name");
				nameField = formBuilder.addEditText(FormBuilder.InputKind.text);
				nameField.setText(category.getName());
				formBuilder.setFocusStyle(nameField, true);
				formBuilder.nextRow();
				formBuilder.addSimpleLabel("Path");
				pathField = formBuilder.addEditText(FormBuilder.InputKind.text);
				// Placed in the third column of the path row.
				ImageButton lupe = formBuilder.addLupeInline();
				formBuilder.setFocusStyle(pathField, true);
				pathField.setText(category.getPath());			
				formBuilder.nextRow();

				formBuilder.setValidator(new Validator() {
					@Override
					public boolean isValid() {
						// Only length is checked, so a field holding just spaces counts as valid.
						return nameField.getText().length() > 0 && pathField.getText().length() > 0;
					}			
				});
				
				formBuilder.setStateListener(new FormBuilder.StateChangeListener() {
					@Override
					public void onStateChanged(Validator v, boolean isValid) {
						getOkButton().setEnabled(isValid);
					}
				});
				
				lupe.setOnClickListener(new ThrottledClickListener() {
				@Override				
					public void onThrottledClick(View v) {
					
						RelativeLayout parent = (RelativeLayout) v.getRootView().findViewById(R.id.titlelayout);
						FileBrowser fileBrowser = new FileBrowser(getActivity()) {

							@Override
							public void onOkClicked() {
								// The chosen directory's absolute path replaces the field text
								// before the browser's own OK handling runs.
								File file = this.getSelectedFile();
								pathField.setText(file.getAbsolutePath());			
								super.onOkClicked();
							}
							
						};
						// The browser is both shown and loaded at the external storage root.
						fileBrowser.showDirectory(Environment.getExternalStorageDirectory());
						fileBrowser.setTitle("Select Directory");
						fileBrowser.enableSelectMode();
						fileBrowser.loadDirectory(Environment.getExternalStorageDirectory());
					}
				});
			}
			
			@Override
			public void onOkClicked() {
				// Both fields are copied into category before onSaved, so an override sees the new
				// values.
				category.setName(nameField.getText().toString());
				category.setPath(pathField.getText().toString());
				onSaved();
			}};
		 dialog.show();
		 dialog.setTitle("Edit Picture Category");			
	}
}
