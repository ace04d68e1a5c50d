/*
 * Builds a form for copying a setup page. It shows the source page name read-only and edits a new
 * SetupPage2 through a PageEditor in create mode with its layout fields disabled. Base width,
 * height and page type are copied from the source. OK follows the validator state reported by the
 * FormBuilder. onOk commits the editor into copyPage, which getCopyPage then returns.
 * setSourcePage must be called before buildContent, because buildContent reads sourcePage at once.
 */
package ch.cec.ircontrol.setup.activity;

import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.FormBuilder.StateChangeListener;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.PageEditor;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.widget.ScreenLayout;

public class CopyPageActivity extends SetupPageBase {

	private EditText sourceNameField;
	private SetupPage2 sourcePage;
	private SetupPage2 copyPage;
	private LockableScrollView container;
	private RelativeLayout pageHolder;
	private PageEditor pageEditor;

	public SetupPage2 getCopyPage() {
		return copyPage;
	}
		
	@Override
	public String getHelpUrl(String language) {
		if ("de".equals(language)) {
			return "http://manual.ircontrol.app/handbuch/layout-editor/layoutseiten/";
		} 	
		return "http://manual.ircontrol.app/manual/layout-editor/layout-pages/";
	}	
	
	@Override
	public void buildContent(RelativeLayout mainLayout) {
		RelativeLayout.LayoutParams lp;		

		// A 700-scaled-wide scroll view wraps pageHolder so a form taller than the screen can
		// scroll.
		container = new LockableScrollView(mainLayout.getContext());

		lp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(700), LayoutParams.MATCH_PARENT);
		lp.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(20), 0, 0);
		container.setLayoutParams(lp);						
		mainLayout.addView(container);
		
		pageHolder = new RelativeLayout(mainLayout.getContext());
		container.addView(pageHolder);	
		
		copyPage = new SetupPage2();
		
		setTitle("Copy Page");
		
		// Two columns, label and field: widths 175/350 with text size 20 on large screens,
		// otherwise 260/460 with 28.
		FormBuilder formBuilder = new FormBuilder(pageHolder, 2);
		formBuilder.setDarkTheme();
		formBuilder.setCurrentY(ScreenLayout.applyScale(20));
		
		if (ScreenLayout.isLargeScreen()) {
			formBuilder.setColumnWidths(new int[] {ScreenLayout.applyScale(175), ScreenLayout.applyScale(350) });										
			formBuilder.setTextSize(ScreenLayout.textSize(20));
		} else {
			formBuilder.setColumnWidths(new int[] {ScreenLayout.applyScale(260), ScreenLayout.applyScale(460) });										
			formBuilder.setTextSize(ScreenLayout.textSize(28));
		}	

		formBuilder.addSimpleLabel("Source Page");
		sourceNameField = formBuilder.addEditText(InputKind.text);
		sourceNameField.setEnabled(false);
		formBuilder.nextRow();
		formBuilder.addVerticalSpace(ScreenLayout.applyScale(20));
		
		// The page type is copied before the editor is built over copyPage and again after attach.
		// reset runs only once all source values are in place.
		copyPage.setPageType(sourcePage.getPageType());
		
		pageEditor = new PageEditor(copyPage);
		pageEditor.setEditState(EditMode.create);
		pageEditor.attach(formBuilder);
		pageEditor.disableLayoutFields();
		
		copyPage.setBasePageHeight(sourcePage.getBasePageHeight());
		copyPage.setBasePageWidth(sourcePage.getBasePageWidth());
		copyPage.setPageType(sourcePage.getPageType());
		
		sourceNameField.setText(sourcePage.getPageName());
		pageEditor.reset();
		
		addOkButton();
		
		// OK is enabled or disabled by each state change the validator reports; refresh after
		// setValidator gives the initial state.
		formBuilder.setStateListener(new StateChangeListener() {					
			@Override
			public void onStateChanged(Validator source, boolean selected) {
				getOkButton().setEnabled(selected);
			}
		});
		
		formBuilder.setValidator(pageEditor);
		formBuilder.refresh();	
	}
	
	public void setSourcePage(SetupPage2 page) {
		this.sourcePage = page;
	}

	@Override
	public void onOk() {
		// Commits before the base handling, so copyPage already holds the entered values when
		// super.onOk runs.
		pageEditor.commit();
		super.onOk();
	}
}
