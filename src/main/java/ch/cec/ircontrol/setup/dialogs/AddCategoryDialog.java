/*
 * Builds a form for adding a picture category: a name, a path, and a choice between the picture
 * repository and an SD card directory. The two radio listeners switch the path field and browse
 * button on or off. The validator uses that choice to decide which fields must be filled, and the
 * state listener passes its verdict to the OK button. On OK the entry is offered to the setup data
 * manager and, only if accepted, shown in the owning picture dialog.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.os.Build;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.RadioButton;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.widget.ScreenLayout;

class AddCategoryDialog extends SetupDialog {

	RadioButton sdCardButton;
	RadioButton repositoryButton;
	EditText pathField;
	EditText nameField;
	/**
	 * Picture dialog whose category adapter receives the new entry on OK.
	 */
	final PictureSelectDialog owner;
	
	AddCategoryDialog(PictureSelectDialog owner,Activity context, int width, int height) {
		super(context, width, height);
		this.owner = owner;
	}

	@Override
	public void fillContent(RelativeLayout rootLayout, Object userData) {

		FormBuilder b = new FormBuilder(rootLayout, 3);
		b.setDarkTheme();
		b.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		b.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 30 : 50));
		b.setMarginLeft(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20 : 30));

		b.setColumnWidths(new int[] { 
			ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 150 : 210),
			ScreenLayout.applyScale(300),
			ScreenLayout.applyScale(70)});

		b.addSimpleLabel("Name");
		nameField = b.addEditText(FormBuilder.InputKind.text);
		b.setFocusStyle(nameField, true);
		b.nextRow();

		b.addSimpleLabel("Path");
		pathField = b.addEditText(FormBuilder.InputKind.text);
		ImageButton lupe = b.addLupeInline();
		b.nextRow();
		// Path and browse start disabled because the repository option is checked by default
		// below; only the SD card listener enables them again.
		pathField.setEnabled(false);
		lupe.setEnabled(false);

		b.setColumnWidths(new int[] { 
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 150 : 210), 
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 100), 
				ScreenLayout.applyScale(300)});
		b.addSimpleLabel("");
		repositoryButton = b.addRadioInline();
		b.addSimpleLabel("Picture Repository");
		repositoryButton.setOnClickListener(new RepositorySelectListener(this, b, lupe));
		b.nextRow();
		repositoryButton.setChecked(true);

		b.addSimpleLabel("");
		sdCardButton = b.addRadioInline();
		b.addSimpleLabel("SD Card");
		sdCardButton.setOnClickListener(new SdCardSelectListener(this, b, lupe));
		b.nextRow();
		// From API level 29 on, the SD card option stays disabled, so only repository categories
		// can be created there.
		if(Build.VERSION.SDK_INT >= 29) sdCardButton.setEnabled(false);

		b.setValidator(new NameAndPathValidator(this));
		b.setStateListener(new OkStateListener(this));
		
		lupe.setOnClickListener(new BrowseClickListener(this));

	}
	
	@Override
	public void onOkClicked() {
		FileEntry entry = new FileEntry(nameField.getText().toString(), pathField.getText().toString(), repositoryButton.isChecked(), false);
		// The adapter update and the save run only when the manager accepts the entry, so a
		// rejected entry is neither listed nor written.
		if(SetupDataManager.getInstance().addPictureCategory(entry)) {
			owner.categoryAdapter.add(entry);
			SetupDataManager.getInstance().savePictureCategories();
		}
		super.onOkClicked();
	}
	
}
