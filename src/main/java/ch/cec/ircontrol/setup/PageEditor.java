package ch.cec.ircontrol.setup;

import android.widget.EditText;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

/**
 * Form editor for one setup page. attach must run before reset, isValid or
 * commit, since they use the fields it creates; setEditState must be called before
 * attach to pick the create or edit layout.
 */
public class PageEditor implements EditItem {
	private EditText nameField, idField, typeField;
	private ComboBox pageTypeSpinner;
	private CheckBox enabledBox;
	private EditText baseHeight, baseWidth;
	private SetupPage2 model;
	private EditMode editState;

	public PageEditor(SetupPage2 model) {
		this.model = model;
	}

	@Override
	public void attach(FormBuilder builder) {
		// Name cell
		builder.addSimpleLabel("Name");
		nameField = builder.addTextEdit("");
		builder.setFocusStyle(nameField, true);
		builder.nextRow();

		// Id cell
		builder.addSimpleLabel("ID");
		idField = builder.addTextEdit("");
		// Only a new page may choose its ID; in edit mode the ID is shown read-only because
		// commit derives the file name from it.
		if (EditMode.create.equals(editState))
			builder.setFocusStyle(idField, true);
		else
			idField.setEnabled(false);
		builder.nextRow();

		boolean newItem = EditMode.create.equals(editState);

		// PageType
		builder.addSimpleLabel("Pagetype");
		if (newItem) {
			// A new page gets a type chooser; an existing page only shows its stored type as
			// read-only text.
			pageTypeSpinner = builder.addComboBoxInline();
			pageTypeSpinner.setInput(new PageType2[] { PageType2.Normal,
					PageType2.View, PageType2.Widget, PageType2.Notification });
			builder.nextRow();
			// Selecting before the listener is attached means this default does not trigger the
			// size presets below.
			pageTypeSpinner.setSelectedItem(PageType2.Normal);

			pageTypeSpinner
					.addSelectionListener(new ComboBox.SelectionListener() {
						@Override
						public void onSelectionChanged(Object item, int position) {
							// The listener runs after attach has returned, so enabledBox,
							// baseWidth and baseHeight are already set even though they are
							// created further down.
							PageType2 enumPageType = (PageType2) pageTypeSpinner
									.getSelectedItem();

							// Only notification pages may be switched on or off; each type also
							// presets a base size.
							if (PageType2.Notification.equals(enumPageType)) {
								enabledBox.setEnabled(true);
								// The width is 400 scaled by ScreenLayout.densityScale, truncated
								// to int; the height is the platform's large notification icon
								// height.
								baseWidth
										.setText(Integer
												.toString((int) ScreenLayout
														.densityScale(400.0F)));
								baseHeight
										.setText(Integer
												.toString((int) IRControlApplication
														.getInstance()
														.getResources()
														.getDimension(
																android.R.dimen.notification_large_icon_height)));
							} else if (PageType2.Widget
									.equals(enumPageType)) {
								enabledBox.setEnabled(false);
								enabledBox.setChecked(false);
								// The width gets 20 added after scaling and truncation: if 432
								// scales to 648, the field shows 668.
								baseWidth
										.setText(Integer
												.toString((int) ScreenLayout
														.densityScale(432.0F) + 20));
								baseHeight
										.setText(Integer
												.toString((int) ScreenLayout
														.densityScale(330.0F)));
							} else if (PageType2.View.equals(enumPageType)) {
								enabledBox.setEnabled(false);
								enabledBox.setChecked(false);
								// A view page starts with empty sizes, so isValid fails until both
								// are entered.
								baseWidth.setText("");
								baseHeight.setText("");
							} else {
								enabledBox.setEnabled(false);
								enabledBox.setChecked(false);
								baseWidth.setText(Integer
										.toString(ScreenLayout.getScreenWidth()));
								baseHeight.setText(Integer
										.toString(ScreenLayout.getScreenHeight()));
							}
						}
					});

		} else {
			typeField = builder.addTextEdit("");
			typeField.setEnabled(false);
			builder.nextRow();
		}

		// Enabled cell
		builder.addSimpleLabel("Enabled");
		enabledBox = builder.addCheckBoxInline();
		enabledBox.setEnabled(false);
		builder.nextRow();

		// BaseWidth cell
		builder.addSimpleLabel("Base Width");
		baseWidth = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(baseWidth, true);
		builder.nextRow();

		// BaseHeight cell
		builder.addSimpleLabel("Base Height");
		baseHeight = builder.addEditText(FormBuilder.InputKind.number);
		builder.setFocusStyle(baseHeight, true);
		builder.nextRow();

		// Defaults to the screen size; reset later replaces it with the model's size.
		baseWidth.setText(Integer.toString(ScreenLayout.getScreenWidth()));
		baseHeight.setText(Integer.toString(ScreenLayout.getScreenHeight()));

	}

	@Override
	public boolean isValid() {
		// Every text field must be non-empty; whether the sizes parse as integers is not checked
		// here.
		if (nameField.getText().length() == 0)
			return false;
		else if (idField.getText().length() == 0)
			return false;
		else if (baseHeight.getText().length() == 0)
			return false;
		else if (baseWidth.getText().length() == 0)
			return false;

		// A new ID is rejected if a setup exists under it either with or without the ".xml"
		// suffix, since commit always adds that suffix.
		if (EditMode.create.equals(editState)) {
			if (SetupDataManager.getInstance().getSetup(
					idField.getText().toString()) != null) {
				return false;
			}

			if (SetupDataManager.getInstance().getSetup(
					idField.getText().toString() + ".xml") != null) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void reset() {
		nameField.setText(model.getPageName());
		idField.setText(model.getBaseName());

		// typeField exists only in edit mode, and pageTypeSpinner only in create mode.
		if (typeField != null && model.getPageType() != null)
			typeField.setText(model.getPageType());

		if (pageTypeSpinner != null && !StringUtils.isEmpty(model.getPageType())) {
			// A stored type that is not a PageType2 constant makes valueOf throw; it is ignored
			// and the current selection stays.
			try {
				PageType2 selectedItem = PageType2.valueOf(model
						.getPageType());
				pageTypeSpinner.setSelectedItem(selectedItem);
			} catch (Exception e) {
			}
		}

		enabledBox.setChecked(model.isEnabled());
		// The enabled flag is kept only for notification pages; for any other type, or in create
		// mode where typeField is null, it is cleared and locked.
		if (typeField != null && 
				PageType2.Notification.name().equals(typeField.getText().toString())) {
			enabledBox.setEnabled(true);
		} else {
			enabledBox.setEnabled(false);
			enabledBox.setChecked(false);
		}

		baseWidth.setText(Integer.toString(model.getBasePageWidth()));
		baseHeight.setText(Integer.toString(model.getBasePageHeight()));
	}

	@Override
	public void commit() {
		// The ID is stored as a file name that always ends in ".xml": "Living" becomes
		// "Living.xml".
		String fileName = idField.getText().toString();
		if (!fileName.endsWith(".xml"))
			fileName += ".xml";

		model.setPageName(nameField.getText().toString());
		model.setFile(fileName);
		if (pageTypeSpinner != null)
			model.setPageType(pageTypeSpinner.getSelectedItem().toString());

		model.setEnabled(enabledBox.isChecked());
		// Throws NumberFormatException on text that is not an integer; isValid only checks that
		// the fields are not empty.
		model.setBasePageHeight(Integer.parseInt(baseHeight.getText()
				.toString()));
		model.setBasePageWidth(Integer
				.parseInt(baseWidth.getText().toString()));

		if (EditMode.edit.equals(editState))
			model.setFlagged();

		model.finishLoad();
	}

	/**
	 * Must follow attach in create mode; in edit mode pageTypeSpinner is null here.
	 */
	public void disableLayoutFields() {
		// disable base height
		baseHeight.setBackgroundResource(R.drawable.simpleeditblack);
		baseHeight.setEnabled(false);

		// disable base width
		baseWidth.setBackgroundResource(R.drawable.simpleeditblack);
		baseWidth.setEnabled(false);

		// disable page type spinner
		pageTypeSpinner.setEnabled(false);
	}

	@Override
	public Object getModel() {
		return null;
	}

	@Override
	public void setEditState(EditMode editState) {
		this.editState = editState;
	}

	@Override
	public EditMode getEditState() {
		// Reports the state passed to setEditState.
		return editState;
	}
}
