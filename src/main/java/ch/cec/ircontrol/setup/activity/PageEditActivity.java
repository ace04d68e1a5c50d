/*
 * Adds or edits a layout page. If no SetupPage2 was passed to setPage, buildContent creates one
 * and runs in create mode; otherwise it runs in edit mode and resets the editor from the given
 * page. The PageEditor is bound to a two-column form in a scroll view, its validity toggles the Ok
 * button, and onOk commits it before the base class completes.
 */
package ch.cec.ircontrol.setup.activity;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.PageEditor;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.widget.ScreenLayout;

public class PageEditActivity extends SetupPageBase {

	private PageEditor pageEditor;
	private SetupPage2 page;
	private LockableScrollView scrollView;
	private RelativeLayout pageLayout;

	@Override
	public void openDataPage() {
		super.openFixPage();
	}

	public SetupPage2 getPage() {
		return page;
	}

	@Override
	public String getHelpUrl(String currentLanguage) {
		if("de".equals(currentLanguage))
			return "http://docs.vendor.example/handbuch/layout-editor/layoutseiten/";
		else
			return "http://docs.vendor.example/manual/layout-editor/layout-pages/";
	}

	@Override
	public void buildContent(RelativeLayout contentLayout) {
		scrollView = new LockableScrollView(contentLayout.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(700), RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(ScreenLayout.scaleValue(13), ScreenLayout.scaleValue(20), 0, 0);
		scrollView.setLayoutParams(params);
		contentLayout.addView(scrollView);
		
		pageLayout = new RelativeLayout(contentLayout.getContext());
		scrollView.addView(pageLayout);

		boolean create = false;
		// A null page means a new SetupPage2 and create mode; the new page is kept in the field,
		// so getPage returns it.
		if(this.page==null) {
			this.page = new SetupPage2();
			create = true;
		}
		setTitle(create ? "Add Page" : "Edit Page");
		
		final FormBuilder formBuilder = new FormBuilder(pageLayout, 2);
		formBuilder.setDarkTheme();
		// Large screens use 175/350 columns and text size 20, others 260/460 and 28.
		if(ScreenLayout.isLargeScreen()) {
			formBuilder.setColumnWidths(new int[]{ScreenLayout.scaleValue(175), ScreenLayout.scaleValue(350)});
			formBuilder.setTextSize(ScreenLayout.textSize(20));
		} else {
			formBuilder.setColumnWidths(new int[]{ScreenLayout.scaleValue(260), ScreenLayout.scaleValue(460)});
			formBuilder.setTextSize(ScreenLayout.textSize(28));
		}
		formBuilder.setCurrentY(ScreenLayout.scaleValue(20));
		
		pageEditor = new PageEditor(page);
		pageEditor.setEditState(create ? EditMode.create : EditMode.edit);
		pageEditor.attach(formBuilder);
		// Only an existing page is reset, so the form is loaded with its values.
		if(!create)
			pageEditor.reset();

		formBuilder.setStateListener(new FormBuilder.StateChangeListener() {
			public void onStateChanged(Validator validator, boolean valid) {
				getOkButton().setEnabled(valid);
			}
		});
		addOkButton();
		formBuilder.setValidator(pageEditor);
		formBuilder.refresh();
	}

	public void setPage(SetupPage2 page) {
		this.page = page;
	}

	public void onOk() {
		pageEditor.commit();
		super.onOk();
	}

}
