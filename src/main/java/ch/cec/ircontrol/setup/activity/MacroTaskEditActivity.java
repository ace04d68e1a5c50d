/*
 * Edits a scheduled macro task: the MacroTask passed to setScheduler supplies a ScheduleEditor
 * that is bound to a three-column form, receives the page's model as its macro store, drives the
 * Ok button through its validity and is committed on Ok. setScheduler must be called before
 * buildContent. The title follows the task's edit mode, while the editor's state depends on
 * whether the task already has a macro.
 */
package ch.cec.ircontrol.setup.activity;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.macro.ScheduleEditor;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.widget.ScreenLayout;

public class MacroTaskEditActivity extends SetupPageBase {

	/**
	 * The ScheduleEditor created from scheduler in buildContent.
	 */
	private ScheduleEditor macroTask;
	private MacroTask scheduler;

	@Override
	public String getHelpUrl(String currentLanguage) {
		if("de".equals(currentLanguage))
			return "http://docs.vendor.example/handbuch/macros/macro-planer/";
		else
			return "http://docs.vendor.example/manual/macros/macro-scheduler/";
	}

	@Override
	public void buildContent(RelativeLayout contentLayout) {

		ScrollView scrollView = new LockableScrollView(contentLayout.getContext());
		contentLayout.addView(scrollView);

		RelativeLayout editLayout = new RelativeLayout(contentLayout.getContext());
		scrollView.addView(editLayout);

		// Ok and Cancel are placed before the setup mode is read; the task must have been set through
		// setScheduler first.
		addOkButton();
		setTitle(EditMode.create.equals(scheduler.getEditMode()) ? "Add Macro Task" : "Edit Macro Task");

		macroTask = scheduler.createEditor();
		// A task without a macro gets create state; one with a macro gets edit state and is reset
		// below.
		macroTask.setEditState(scheduler.getMacro()==null ? EditMode.create : EditMode.edit);
		macroTask.setMacroStore(getModel());
		
		final FormBuilder formBuilder = new FormBuilder(editLayout, 3);
		formBuilder.setDarkTheme();
		formBuilder.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		formBuilder.setCurrentY(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 20 : 30));
		// Large screens use 240/265/100 columns, others 320/300/100.
		if(ScreenLayout.isLargeScreen())
			formBuilder.setColumnWidths(new int[]{ScreenLayout.scaleValue(240), ScreenLayout.scaleValue(265), ScreenLayout.scaleValue(100)});
		else
			formBuilder.setColumnWidths(new int[]{ScreenLayout.scaleValue(320), ScreenLayout.scaleValue(300), ScreenLayout.scaleValue(100)});
			 
		formBuilder.setValidator(macroTask);
		formBuilder.setStateListener(new FormBuilder.StateChangeListener() {
			public void onStateChanged(Validator validator, boolean valid) {
				getOkButton().setEnabled(valid);
			}
		});

		macroTask.attach(formBuilder);
		if(macroTask.getEditState()==EditMode.edit)
			macroTask.reset();
	}

	public void setScheduler(MacroTask scheduler) {
		this.scheduler = scheduler;
	}

	public void onOk() {
		super.onOk();
		// The editor is committed after the base class has handled Ok.
		macroTask.commit();
	}

}
