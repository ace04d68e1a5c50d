/*
 * Builds a setup page that edits one web-view handler, which is either a "call" kind holding an
 * ordered list of actions or a "getData" kind bound to a dynamic-property expression. buildContent
 * lays out a type combo box. Choosing a type builds the matching panel the first time and re-shows
 * it after that, and points nameView at that panel's own function-name field. When setModel ran
 * first with a handler, its type is locked and the fields are filled from it. A validator keeps OK
 * enabled only while the required fields hold text. onOk writes the fields and the action table
 * back into model, which getHandler returns.
 */
package ch.cec.ircontrol.setup.activity;

import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.DeviceSelection;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.ComboBox.SelectionListener;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.FormBuilder.StateChangeListener;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.ActionSetupDialog;
import ch.cec.ircontrol.setup.dialogs.CommandListItem;
import ch.cec.ircontrol.setup.dialogs.DynamicPropertyDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.WebViewWidget;
import ch.cec.ircontrol.widget.WebViewWidget.HandlerType;
import ch.cec.ircontrol.widget.WebViewWidget.WebViewHandler;

public class WebViewActionEditor extends SetupPageBase {

	/**
	 * The form's original root. Both panels are added to it as children, so switching type only
	 * toggles their visibility.
	 */
	private RelativeLayout container;

	private FormBuilder editor;

	private ComboBox typeSelector;

	/**
	 * Type chosen in the combo or taken from the model. It decides which fields the validator
	 * checks and what onOk writes.
	 */
	private HandlerType actionType;

	/**
	 * Set by setModel. When it is null, buildContent loads nothing and onOk creates a handler
	 * through WebViewWidget.createHandler().
	 */
	private WebViewHandler model; // copy

	// call type

	private RelativeLayout callLayout;

	/**
	 * Table with add, edit and delete buttons for the call panel, created on the first
	 * showCallPanel.
	 */
	private CommandListItem actionsPanel;

	/**
	 * Rows of the action table. Their order is the order in which onOk adds actions to the model.
	 */
	private SelectableArrayAdapter<ActionEditor> actionAdapter;

	/**
	 * Points at the name field of whichever panel was shown last. The validator and onOk read it.
	 */
	private TextView nameView;

	/**
	 * Separate name fields for the call and data panels. Text typed in one stays there when the
	 * user switches to the other type.
	 */
	private TextView callNameView;

	private TextView dataNameView;

	// data type

	private RelativeLayout dataLayout;

	/**
	 * Dynamic-property expression of the data panel, typed by hand or filled by the lookup dialog.
	 */
	private TextView propertyView;

	/**
	 * Opens the action picker; when it closes with OK, the action returned by getAction()
	 * is wrapped in an editor and appended to the list.
	 */
	private void addAction() {
		AddActionActivity picker = new AddActionActivity() {
			@Override
			public void onOk() {
				super.onOk();
				Action action = getAction();
				// The new row is appended at the end of the table, after any existing actions.
				actionAdapter.add(action.createEditor());
			}
		};
		picker.setTransition(DataActivity.Transition.down_up);
		picker.openFixPage();
	}

	// ============================================================ functionType: call

	private void showCallPanel(FormBuilder editor) {

		// The other panel is hidden, not removed, so its fields keep their text.
		if (dataLayout != null) {
			dataLayout.setVisibility(View.INVISIBLE);
		}
		if (callLayout != null) {
			callLayout.setVisibility(View.VISIBLE);
			nameView = callNameView;
		}
		else {
			// First call only: the shared FormBuilder is redirected into the new panel, so the
			// rows added next are placed inside callLayout starting at y 0.
			callLayout = new RelativeLayout(editor.getContainer().getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The top margin leaves room for the type row above: 90 scaled units on large screens,
			// 120 otherwise.
			params.setMargins(0, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 90 : 120),
					0, 0);
			callLayout.setLayoutParams(params);

			container.addView(callLayout);
			editor.setContainer(callLayout);
			editor.setCurrentY(0);
			editor.addSimpleLabel("Function");
			// Each panel has its own name field; nameView is pointed at the field of the panel
			// being shown.
			nameView = callNameView = editor.addEditText(InputKind.id);
			editor.setFocusStyle(nameView, true);

			editor.nextRow();

			actionsPanel = new CommandListItem("Actions") {
				@Override
				public void onRowSelected(Object selected) {
					super.onRowSelected(selected);
					// Edit and delete are enabled only while a row is selected, because their
					// click handlers cast and use the selected item.
					getDeleteButton().setEnabled(selected != null);
					getEditButton().setEnabled(selected != null);
				}

				@Override
				public void onSortFinished() {
					super.onSortFinished();
					for (int i = 0; i < actionAdapter.getCount(); i++) {
						ActionEditor item = actionAdapter.getItem(i);
					}
				}
			
			};

			actionAdapter = new SelectableArrayAdapter<ActionEditor>(
					callLayout.getContext(), R.layout.listitem) {
				@Override
				public View createItemView(int position, ViewGroup parent) {
					ActionEditor item = getItem(position);
					Action action = item.getModel();

					RelativeLayout itemLayout = new RelativeLayout(parent.getContext());

					itemLayout.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, ScreenLayout
									.applyScale(ScreenLayout.isLargeScreen() ? 65 : 85)));

					// Each row has two lines of two cells. On a large screen the text size is 20,
					// the left cells start at x 64, the right cells at x 360 and the second line
					// at y 30. Otherwise the values are 30, 80, 430 and y 40. Every cell is
					// colWidth minus 20 wide.
					int fontSize;
					int colWidth;
					int rowY;
					if (ScreenLayout.isLargeScreen()) {
						fontSize = 20;
						colWidth = 360;
						rowY = 30;
					}
					else {
						fontSize = 30;
						colWidth = 430;
						rowY = 40;
					}

					addImage(itemLayout, item.getIconResource(), ScreenLayout.applyScale(6),
							ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 6 : 10),
							ScreenLayout.isLargeScreen() ? 50 : 65);

					TextView device = new TextView(itemLayout.getContext());
					device.setText(action.getDisplayName());
					device.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
					device.setTextColor(NamedColors.defaultColor);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout
							.applyScale(colWidth - 20), LayoutParams.WRAP_CONTENT);
					
					params.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?64:80), ScreenLayout
							.applyScale(3), ScreenLayout.applyScale(6), 0);
					device.setLayoutParams(params);
					device.setLines(1);
					device.setEllipsize(TruncateAt.END);
					itemLayout.addView(device);

					TextView trigger = new TextView(itemLayout.getContext());
					trigger.setText(action.getTrigger());
					trigger.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
					trigger.setTextColor(NamedColors.defaultColor);
					params = new RelativeLayout.LayoutParams(ScreenLayout
							.applyScale(colWidth - 20), LayoutParams.WRAP_CONTENT);
					params.setMargins(ScreenLayout.applyScale(colWidth), ScreenLayout
							.applyScale(3), ScreenLayout.applyScale(6), 0);
					trigger.setLayoutParams(params);
					trigger.setLines(1);
					trigger.setEllipsize(TruncateAt.END);
					itemLayout.addView(trigger);

					TextView command = new TextView(itemLayout.getContext());
					// The third cell shows the editor's first label. When that label is empty and
					// the editor is a DeviceSelection with no device, it shows a warning instead;
					// in any other case it stays blank.
					if (!StringUtils.isEmpty(item.getLabel(0))) {
						command.setText(item.getLabel(0));
					}
					else if (item instanceof DeviceSelection && ((DeviceSelection) item).getDevice() == null) {
						command.setText("!! Invalid Target !!");
					}
					command.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
					command.setTextColor(NamedColors.defaultColor);
					params = new RelativeLayout.LayoutParams(ScreenLayout
							.applyScale(colWidth - 20), LayoutParams.WRAP_CONTENT);
					params.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?64:80), ScreenLayout
							.applyScale(rowY), ScreenLayout.applyScale(6), 0);
					command.setLayoutParams(params);
					command.setLines(1);
					command.setEllipsize(TruncateAt.END);
					itemLayout.addView(command);

					TextView option = new TextView(itemLayout.getContext());
					option.setText(item.getLabel(1));
					option.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout
							.textSize(fontSize));
					option.setTextColor(NamedColors.defaultColor);
					params = new RelativeLayout.LayoutParams(ScreenLayout
							.applyScale(colWidth - 20), LayoutParams.WRAP_CONTENT);
					params.setMargins(ScreenLayout.applyScale(colWidth), ScreenLayout
							.applyScale(rowY), ScreenLayout.applyScale(6), 0);
					option.setLayoutParams(params);
					option.setLines(1);
					option.setEllipsize(TruncateAt.END);
					itemLayout.addView(option);
					return itemLayout;
				}
			};
			actionsPanel.buildTable(
					callLayout,
					ScreenLayout.applyScale(13),
					ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 100), 
					ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 550 : 700), 
					LayoutParams.MATCH_PARENT, 
					true);
			actionsPanel.addSeparator();
			actionsPanel.setAdapter(actionAdapter);

			actionsPanel.getAddButton().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					addAction();
				}
			});
			actionsPanel.getEditButton().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					ActionEditor current = (ActionEditor) actionsPanel.getSelectedItem();
					editAction(current);
				}
			});
			actionsPanel.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					ActionEditor current = (ActionEditor) actionsPanel.getSelectedItem();
					confirmDeleteAction(current.getModel());
				}
			});
		}

		// Runs both after the first build and on every re-show, so the buttons are laid out each
		// time the panel appears.
		actionsPanel.layoutButtons();
	}

	private void confirmDeleteAction(Action action) {
		YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {
			@Override
			public void onNoClicked() {
				super.onNoClicked();
			}

			@Override
			public void onYesClicked() {
				// Removes the row selected when Yes is clicked. The action passed in only supplies
				// the message text.
				ActionEditor current = (ActionEditor) actionsPanel.getSelectedItem();
				actionAdapter.remove(current);
				super.onYesClicked();
			};
		};
		dialog.show();
		dialog.setTitle("Delete Action");
		// A fresh editor is created just to read the action's first label, giving a message of the
		// form "Delete <display name> <label>?".
		dialog.addMessage("Delete " + action.getDisplayName() + " " + action.createEditor().getLabel(0) + "?");
	}

	private void editAction(ActionEditor actionEditor) {
		ActionSetupDialog dialog = new ActionSetupDialog(getActivity()) {
			@Override
			public void onDismiss() {
				super.onDismiss();
				// After the dialog closes, the list is refreshed so edited labels show. The
				// previously selected editor is then looked up again and its selection restored by
				// position.
				Object selected = actionsPanel.getSelectedItem();
				actionAdapter.notifyDataSetChanged();
				int newSelectionRow = actionAdapter.getPosition((ActionEditor) selected);
				actionsPanel.selectRow(newSelectionRow);
			}
		};
		dialog.setAction(actionEditor);
		dialog.show();

	}

	// ============================================================ functionType: data

	private void showDataPanel(FormBuilder editor) {
		if (callLayout != null) {
			callLayout.setVisibility(View.INVISIBLE);
		}
		if (dataLayout != null) {
			dataLayout.setVisibility(View.VISIBLE);
			nameView = dataNameView;
		}
		else {
			dataLayout = new RelativeLayout(editor.getContainer().getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// A fixed top margin of 90 scaled units, with no large-screen variant.
			params.setMargins(0, ScreenLayout.applyScale(90), 0, 0);
			dataLayout.setLayoutParams(params);

			container.addView(dataLayout);
			editor.setContainer(dataLayout);
			editor.setCurrentY(0);
			editor.addSimpleLabel("Function");
			nameView = dataNameView = editor.addEditText(InputKind.id);
			editor.setFocusStyle(nameView, true);

			editor.nextRow();

			editor.addSimpleLabel("Dynamic Property");
			propertyView = editor.addEditText(InputKind.text);
			editor.setFocusStyle(propertyView, true);
			// The lookup button opens the property picker. When it closes, the chosen property's
			// expression replaces the field text.
			editor.addLupeInline().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					DynamicPropertyDialog dynamicPropertyDialog = new DynamicPropertyDialog() {
						@Override
						public void onClosed() {
							super.onClosed();
							DynamicProperty selectedProperty = getSelectedProperty();
							propertyView.setText(selectedProperty.getExpression());
						}
					};
					dynamicPropertyDialog.show();
				}
			});
		}
	}

	/**
	 * The model as it stands; it holds the page's edits only after onOk has run.
	 */
	public WebViewHandler getHandler() {
		return model;
	}

	@Override
	public String getHelpUrl(String language) {
		// German gets its own manual page. Any other language, including null, falls back to the
		// English page.
		if ("de".equals(language)) {
			return "http://manual.app.example/handbuch/layout-editor/controls/web-view/";
		}
		return "http://manual.app.example/manual/layout-editor/controls/web-view/";
	}

	@Override
	public void buildContent(RelativeLayout parent) {
		setTitle("Add WebView Handler");

		// Three columns: label, input, and a narrow 50-unit third column for inline controls.
		editor = new FormBuilder(parent, 3);
		editor.setDarkTheme();
		editor.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		editor.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 15 : 25));
		if (ScreenLayout.isLargeScreen()) {
			editor.setColumnWidths(new int[] { ScreenLayout.applyScale(170), ScreenLayout.applyScale(300), ScreenLayout.applyScale(50)  });
		}
		else {
			editor.setColumnWidths(new int[] { ScreenLayout.applyScale(250), ScreenLayout.applyScale(400), ScreenLayout.applyScale(50)  });
		}

		// Saved before the editor's container is redirected into a panel, so both panels can still
		// be added under the original root.
		container = editor.getContainer();

		editor.addSimpleLabel("Type");
		typeSelector = editor.addComboBoxInline();
		typeSelector.setInput(HandlerType.values());
		// Selecting a type moves the form cursor below the type row and then shows the matching
		// panel. Any other selection leaves the page unchanged.
		typeSelector.addSelectionListener(new SelectionListener() {

			@Override
			public void onSelectionChanged(Object selected, int index) {
				if (HandlerType.call.equals(selected)) {
					actionType = HandlerType.call;
					editor.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?50:80));
					showCallPanel(editor);
				}
				else if (HandlerType.getData.equals(selected)) {
					actionType = HandlerType.getData;
					editor.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?50:80));
					showDataPanel(editor);
				}
			}

		});

		editor.nextRow();

		// An existing handler's type cannot be changed here. Its function name and either its
		// actions or its property are loaded into the fields.
		if (model != null) {
			actionType = model.getType();
			typeSelector.setSelectedItem(actionType);
			typeSelector.setEnabled(false);
			
			nameView.setText(model.getFunction());

			if (HandlerType.call.equals(model.getType())) {
				editor.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?70:100));
				showCallPanel(editor);
				// Actions are appended in model order, which gives the table its initial order.
				for (Action action : model.getActions()) {
					actionAdapter.add(action.createEditor());
				}

			}
			else if (HandlerType.getData.equals(model.getType())) {
				editor.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?70:100));
				showDataPanel(editor);
				propertyView.setText(model.getDynamicProperty());
			}
		}

		addOkButton();

		// Call needs only a function name, while getData also needs a property expression; with no
		// type chosen the form is invalid. Example: name "play" with an empty property is valid
		// for call but invalid for getData.
		editor.setValidator(new Validator() {
			@Override
			public boolean isValid() {
				if (HandlerType.call.equals(actionType)) {
					return (nameView.getText().length() > 0);
				}
				else if (HandlerType.getData.equals(actionType)) {
					return (nameView.getText().length() > 0)
						&& (propertyView.getText().length() > 0);
				}
				return false;
			}
		});

		// The OK button is enabled and disabled to follow each validity change the form reports.
		editor.setStateListener(new StateChangeListener() {
			@Override
			public void onStateChanged(Validator editor, boolean valid) {
				getOkButton().setEnabled(valid);
			}
		});

		editor.refresh();

	}

	public void setModel(WebViewHandler actionPanel) {
		// A null argument gives a fresh handler, so buildContent finds a model after any setModel
		// call. A non-null argument is replaced by its clone() result, and edits go to that
		// object.
		model = (actionPanel == null ? new WebViewHandler() : actionPanel.clone());
	}

	@Override
	public void onOk() {
		super.onOk();

		// Covers the case where setModel was never called.
		if (model == null) {
			model = WebViewWidget.createHandler();
		}
		
		model.setType(actionType);
		model.setFunction(nameView.getText().toString());
		// Actions are cleared first so the list is rebuilt from the table, picking up additions,
		// deletions and edits. A getData handler therefore ends with no actions.
		model.clearActions();
		
		if (HandlerType.call.equals(actionType)) {
			for (int i = 0; i < actionAdapter.getCount(); i++) {
				ActionEditor item = actionAdapter.getItem(i);
				model.addAction(item.getModel());
			}
		}
		
		// For getData, the property expression is written alongside the function name.
		if (HandlerType.getData.equals(actionType)) {
			model.setFunction(nameView.getText().toString());
			model.setDynamicProperty(propertyView.getText().toString());
		}
	}

}
