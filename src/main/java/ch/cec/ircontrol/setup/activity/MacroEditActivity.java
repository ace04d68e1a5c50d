/*
 * Edits a macro: a form bound to the macro's editor sits above a sortable list of action editors.
 * The list adapter and the macro editor are kept in the same order on every add, delete, sort and
 * recording. Add opens an action picker page, Edit opens a setup dialog on the selected action,
 * and Delete asks for confirmation first. The Record button starts recording for this macro and
 * closes the page, or, when pressed while this macro is recording, appends the recorded actions
 * and stops. setMacro must be called before the page is built.
 */
package ch.cec.ircontrol.setup.activity;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.itemlist.ItemListAdapter;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroCallEditor;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.MacroRecorder;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.ActionSetupDialog;
import ch.cec.ircontrol.setup.dialogs.CommandListItem;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

public class MacroEditActivity extends SetupPageBase {

	/**
	 * Created from the macro in buildContent; its action list mirrors the rows in actionAdapter.
	 */
	private MacroCallEditor macroEditor;
	private CommandListItem actionList;
	private SelectableArrayAdapter<ActionEditor> actionAdapter;
	private Macro macro;
	private Button recordButton;

	/**
	 * The command argument is used only for the message; on Yes the row selected at that moment is
	 * removed from both the adapter and the macro editor.
	 */
	private void confirmDeleteAction(final Action command) {
		YesNoDialog2 yesNoDialog2 = new YesNoDialog2(getActivity()) {
			@Override
			public void onYesClicked() {
				super.onYesClicked();
				ActionEditor action = (ActionEditor) actionList.getSelectedItem();
				actionAdapter.remove(action);
				macroEditor.removeAction(action.getModel());
			}
		};
		yesNoDialog2.show();
		yesNoDialog2.setTitle("Delete Action");
		yesNoDialog2.addMessage("Delete " + command.getDisplayName() + "?");
	}

	/**
	 * After the picker's own Ok, the chosen action is wrapped in a new editor and appended to both
	 * the list and the macro editor, keeping them in the same order.
	 */
	public void addAction() {
		AddActionActivity add = new AddActionActivity() {
			@Override
			public void onOk() {
				super.onOk();
				Action action = getAction();
				ActionEditor e = action.createEditor();
				actionAdapter.add(e);
				macroEditor.addAction(action);
			}
		};
		add.openDataPage();
	}

	public Macro getMacro() {
		return macro;
	}

	@Override
	public String getHelpUrl(String currentLanguage) {
		if("de".equals(currentLanguage))
			return "http://docs.vendor.example/handbuch/macros/";
		else
			return "http://docs.vendor.example/manual/macros/";
	}

	@Override
	public void buildContent(RelativeLayout contentLayout) {
		ScrollView scrollView = new ScrollView(contentLayout.getContext());
		contentLayout.addView(scrollView);

		RelativeLayout editLayout = new RelativeLayout(contentLayout.getContext());
		scrollView.addView(editLayout);

		recordButton = addButton("Record", R.drawable.rec_on, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 180 : 260));

		macroEditor = macro.createEditor();

		// The title follows the macro's edit mode: create gives "Add Macro", any other mode "Edit
		// Macro".
		setTitle(EditMode.create.equals(macro.getEditMode()) ? "Add Macro" : "Edit Macro");

		addOkButton();
		final FormBuilder formBuilder = new FormBuilder(editLayout);
		formBuilder.setDarkTheme();
		formBuilder.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		formBuilder.setCurrentY(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 20 : 30));
		formBuilder.setColumnWidths(new int[]{ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 120 : 170), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 270 : 350)});
		formBuilder.setValidator(macroEditor);
		formBuilder.setStateListener(new FormBuilder.StateChangeListener() {
			public void onStateChanged(Validator validator, boolean valid) {
				getOkButton().setEnabled(valid);
				if(recordButton!=null) {
					// Record is enabled only when the form is valid and either this macro is the
					// one being recorded or nothing is recording, so another macro's recording
					// keeps it disabled.
					if(valid && (MacroRecorder.getInstance().isRecordingMacro(macro) || !MacroRecorder.getInstance().isRecording()))
						recordButton.setEnabled(true);
					else
						recordButton.setEnabled(false);
				}
			}
		});

		macroEditor.attach(formBuilder);
		macroEditor.setEditState(macro.getEditMode());
		// Only in edit mode is the editor reset; in create mode the form keeps what attach put
		// there.
		if(macro.getEditMode()==EditMode.edit)
			macroEditor.reset();
		
		actionList = new CommandListItem("Actions") {
			public void onRowSelected(Object item) {
				super.onRowSelected(item);
				getDeleteButton().setEnabled(item!=null);
				getEditButton().setEnabled(item!=null);
			}
			// After a drag, the editor's actions are rebuilt in the adapter's order; for example
			// rows A, B, C sorted to C, A, B clear the editor and add C, A, B.
			public void onSortFinished() {
				super.onSortFinished();

				macroEditor.clearActions();
				for(int i=0;i<actionAdapter.getCount();i++) {
					ActionEditor action = actionAdapter.getItem(i);
					macroEditor.addAction(action.getModel());
				}
			}
		};
		// An ItemListAdapter serves as the SelectableArrayAdapter of action editors.
		actionAdapter = new ItemListAdapter(editLayout.getContext());

		int y = formBuilder.getCurrentY();
		// The table starts 20 scaled below the form; it is 550 wide on large screens, 720
		// otherwise, and 950 high in portrait, 550 otherwise.
		actionList.buildTable(editLayout, ScreenLayout.scaleValue(13), y + ScreenLayout.scaleValue(20), ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 550 : 720), ScreenLayout.scaleValue(ScreenLayout.isPortrait() ? 950 : 550), true);
		actionList.layoutButtons();
		actionList.addSeparator();
		actionList.setAdapter(actionAdapter);

		// One editor per existing action, in the macro's order, fills the list.
		Action[] macros = macroEditor.getActions();
		ActionEditor editors[] = new ActionEditor[macros.length];
		for(int m=0;m<macros.length;m++)
			editors[m] = macros[m].createEditor();

		actionAdapter.addAll(editors);
		
		actionList.getAddButton().setOnClickListener(new ThrottledClickListener() {
			public void onThrottledClick(View view) {
				addAction();
			}
		});
		actionList.getEditButton().setOnClickListener(new ThrottledClickListener() {
			public void onThrottledClick(View view) {
				ActionEditor action = (ActionEditor) actionList.getSelectedItem();
				// The editor is put into edit mode before the dialog opens on it.
				action.setEditState(EditMode.edit);
				editAction(action);
			}
		});

		actionList.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
			public void onThrottledClick(View view) {
				ActionEditor action = (ActionEditor) actionList.getSelectedItem();
				confirmDeleteAction(action.getModel());
			}
		});

		// The stop icon shows only while this macro is the one recording.
		if(MacroRecorder.getInstance().isRecording() && MacroRecorder.getInstance().isRecordingMacro(macro)) {
			styleButton(recordButton, R.drawable.rec_stop);
		} else {
			styleButton(recordButton, R.drawable.rec_on);
		}
		// Disabled at first; the form's state listener enables it once validity is reported.
		recordButton.setEnabled(false);
		recordButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				MacroRecorder recorder = MacroRecorder.getInstance();
				// While another macro is recording, a click does nothing.
				if(recorder.isRecording()) {
					if(recorder.isRecordingMacro(macro)) {
						// Recorded actions are appended after the existing ones, in both the list
						// and the macro editor.
						for(Action action : recorder.getRecordedActions()) {
							actionAdapter.add(action.createEditor());
							macroEditor.addAction(action);
						}
						recorder.stopRecording();
						styleButton(recordButton, R.drawable.rec_on);
						recorder.removeIndicator(getActivity());
					}
				} else {
					// Starting a recording shows the indicator, commits the editor and closes this
					// page.
					recorder.startRecording(macro);
					styleButton(recordButton, R.drawable.rec_stop);
					recorder.showIndicator(getActivity());

					// result unused
					EditMode.create.equals(macroEditor.getEditState());
					macroEditor.commit();
					closePage();
				}
			}
		});
		formBuilder.refresh();

	}

	public void editAction(ActionEditor actionEditor) {
		ActionSetupDialog setupDialog = new ActionSetupDialog(getActivity()) {
			public void onDismiss() {
				super.onDismiss();
				// Invalidating the adapter after the dialog closes redraws the rows with the
				// edited action.
				actionAdapter.notifyDataSetInvalidated();
			}
		};
		setupDialog.setAction(actionEditor);
		setupDialog.show();
	}

	public void setMacro(Macro macro) {
		this.macro = macro;
	}

	@Override
	public void closePage() {
		super.closePage();
	}

	@Override
	public void onOk() {
		// The editor is committed before the base class completes Ok.
		macroEditor.commit();
		super.onOk();
	}

}
