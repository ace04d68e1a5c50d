/*
 * Editor for a PageAction that puts page, parameter and return-to-page rows ahead of the base
 * trigger, delay and state rows. The page file is resolved to a SetupPage2 when the editor is
 * built, and the picker dialog can replace that page. commit writes the chosen page's file name
 * back to the action.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.dialogs.PagePickerDialog;
import ch.cec.ircontrol.trial.R;

public class PageActionEditor extends ActionEditor {

	private EditText parameterField;
	private EditText pageField;
	private CheckBox returnCheckBox;
	private PageAction pageAction;
	private SetupPage2 page;

	public PageActionEditor(PageAction action) {
		super(action);
		this.pageAction = action;
		// No store has been set at this point, so this lookup always falls back to
		// SetupDataManager.
		page = getDeviceStore().getSetup(action.getFile());
 	}

	/**
	 * Index 0 gives the repository title, and index 1 gives the page name, or the raw file when no
	 * page was found.
	 */
	public String getLabel(int index) {
		if (index==0) {
			return getRepositoryTitle();
		}
		if (index==1) {
			return page!=null? page.getPageName(): pageAction.getFile();
		}
		return "";

	}

	public void attach(FormBuilder editor) {
		editor.addSimpleLabel("Page");
		// In create mode the page is shown read-only without a picker and pageField stays null, so
		// isValid and commit leave the file alone.
		if (!EditMode.create.equals(getEditState())) {
			pageField = editor.addEditText(FormBuilder.InputKind.noteditable);
			editor.setFocusStyle(pageField, true);
			ImageButton button = editor.addLupeInline();
			editor.nextRow();
			button.setOnClickListener(new ThrottledClickListener() {
				
				@Override
				public void onThrottledClick(View v) {
					final Activity activity = IRControlApplication.getCurrentActivity();
					PagePickerDialog dlg = new PagePickerDialog(activity) {

						@Override
						public void onOkClicked() {
							// The selected page replaces page, so commit stores its file name
							// rather than the field text.
							page = getSelectedPage();
							pageField.setText(getSelectedPage().getPageName());
							super.onOkClicked();
						}
						
					};
					dlg.show();
					dlg.setDeviceStore(getDeviceStore());
					// Only Normal and Multi pages are offered.
					dlg.loadPages(new PageType2[] {PageType2.Normal, PageType2.Multi});
				}
			});
		} else {
			String path = pageAction.getFile();
			SetupPage2 page = SetupDataManager.getInstance().getSetup(path);
			String s=page!=null?page.getPageName():"";
			editor.addTextEdit(s).setEnabled(false);
			editor.nextRow();
		}
		
		editor.addSimpleLabel("Parameter");
		parameterField = editor.addTextEdit("");
		editor.nextRow();
		editor.addSimpleLabel("Return to Page");
		returnCheckBox = editor.addCheckBoxInline();
		editor.nextRow();
		super.attach(editor);
	}
	
	@Override
	public boolean isValid() {
		if (pageField!=null) {
			if (pageField.getText().length()==0) {
				return false;
			}
		}
		return super.isValid();
	}

	public void reset() {
		super.reset();
		if (pageField!=null) {
			pageField.setText(page==null?  pageAction.getFile(): page.getPageName());
		}
		if (pageAction.getParameter()!=null) {
			parameterField.setText(pageAction.getParameter());
		}
		returnCheckBox.setChecked(pageAction.isReturnToPage());
	}

	public void commit() {
	    super.commit();
		if (pageField!=null) {
			// When no page could be resolved, the field text, which reset filled with the raw file
			// value, is stored as the file.
			if (page==null) {
				pageAction.setFile(pageField.getText().toString());
			} else {
				pageAction.setFile(page.getFileName());
			}
		}
		// An empty parameter becomes "" rather than null, so toXml leaves the attribute out.
		pageAction.setParameter(parameterField.getText().length() > 0 ? parameterField.getText().toString() : "");
		pageAction.setReturnToPage(returnCheckBox.isChecked());
	}

	public int getIconResource() {
	    return R.drawable.layout;
	}

	public SetupPage2 getPage() {
		return page;
	}
	
	public String getRepositoryTitle() {
        return "Page Repository";
    }

}
