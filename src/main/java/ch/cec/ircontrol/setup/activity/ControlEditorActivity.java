/*
 * Runs the setup page that edits one screen control through four tabs: Control, Layout, Actions
 * and Events. The caller first hands in the control with setEditedControl. For a draggable control
 * this also creates a fresh widget of the same class for the preview. buildContent then adds the
 * tab buttons, and buildPanels creates every panel; choosing a tab swaps which panel sits in the
 * content root. Form validation drives the Ok button and, through updatePreview and renderPreview,
 * redraws the preview on the UI thread. Action and event lists live in adapters and are written
 * straight into the edited control; onOk commits it, and releasePage tears everything down.
 */
package ch.cec.ircontrol.setup.activity;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.LockableScrollView;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.editor.ViewAnimator;
import ch.cec.ircontrol.event.OnEvent;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.PageMenuControl;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.controls.AppearanceControl;
import ch.cec.ircontrol.setup.controls.CompositeControl;
import ch.cec.ircontrol.setup.controls.ControlRepository;
import ch.cec.ircontrol.setup.controls.DeviceListSetupControl;
import ch.cec.ircontrol.setup.controls.ImageButtonEditor;
import ch.cec.ircontrol.setup.controls.ImageViewEditor;
import ch.cec.ircontrol.setup.controls.NavigatorPadControl;
import ch.cec.ircontrol.setup.controls.PowerSwitchEditor;
import ch.cec.ircontrol.setup.controls.ProgressBarControl;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.controls.TabControlEditor;
import ch.cec.ircontrol.setup.controls.TextButtonEditor;
import ch.cec.ircontrol.setup.controls.TextLabelControl;
import ch.cec.ircontrol.setup.controls.TvChannelListControl;
import ch.cec.ircontrol.setup.controls.TvZapControl;
import ch.cec.ircontrol.setup.controls.VideoControl;
import ch.cec.ircontrol.setup.controls.ViewLinkControl;
import ch.cec.ircontrol.setup.controls.WebViewControl;
import ch.cec.ircontrol.setup.controls.WheelSetupControl;
import ch.cec.ircontrol.setup.controls.DimmerSetupControl;
import ch.cec.ircontrol.setup.dialogs.ActionSetupDialog;
import ch.cec.ircontrol.setup.dialogs.CommandListItem;
import ch.cec.ircontrol.setup.dialogs.EventHandlerDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.itemlist.ItemListAdapter;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ViewUtils;
import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;
import ch.cec.ircontrol.widget.shift.ShiftButton;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public abstract class ControlEditorActivity extends SetupPageBase {
	/**
	 * Size of the preview's widget area before applyScale. Together with previewHeight it sets the
	 * bounds that renderPreview shrinks an oversized widget to fit, and the sizes of the panels
	 * built around it in buildPanels.
	 */
	private final int previewWidth = ScreenLayout.isLargeScreen() ? 300 : 400;
	private final int previewHeight = ScreenLayout.isLargeScreen() ? 260 : ScreenLayout.isPortrait() ? 230 : 350;
	/**
	 * Extra factor applied on top of the normal scaling by the ScreenLayout that attachWidgetTo
	 * gives the preview widget. It is 1.0 unless renderPreview found the widget too large for the
	 * preview area.
	 */
	private float previewScale = 1.0f;
	private RelativeLayout buttonPanel;
	private ToggleButton layoutButton;
	private ToggleButton controlButton;
	private ToggleButton actionsButton;
	private ToggleButton eventsButton;
	/**
	 * Panel currently shown in abstGroup. onToggleSelected fades it out when another tab is
	 * chosen, and getHelpUrl and showBar compare it by identity with the four panels.
	 */
	private ViewGroup activeGroup;
	/**
	 * Content root passed to buildContent. Every panel is added to it and removed from it
	 * directly, so buildContent must have run before any show method or buildPanels.
	 */
	private RelativeLayout abstGroup;
	/**
	 * Preview copy of the edited widget, made by setEditedControl only for draggable controls.
	 * When it is null, no preview is attached and renderPreview does nothing.
	 */
	private Widget controlWidget;
	/**
	 * Read by addActionButtons and buildPanels. It must be set before buildContent to have any
	 * effect, because the button panel and the scroll margins are chosen there.
	 */
	private boolean deleteAllowed = true;
	private boolean templateAllowed = true;
	private ScreenControl editedControl;
	private RelativeLayout eventsPanel;
	private CommandListItem actionList;
	private ListPanel eventPanel;
	private SelectableArrayAdapter<ActionEditor> actionAdapter;
	private SelectableArrayAdapter<OnEvent> eventAdapter;
	private RelativeLayout previewPanel;
	private RelativeLayout previewCanvas;
	private TextView scaleText;
	private LockableScrollView controlScroll;
	private LockableScrollView layoutScroll;
	private RelativeLayout actionsPanel;

	public void disableDelete() {
		// Switches off the delete button.
		deleteAllowed = false;
	}
	/**
	 * Allows or blocks the "Add as Template" button; like disableDelete, this only counts if
	 * called before buildContent.
	 */
	public void setTemplateAllowed(boolean allowed) {
		templateAllowed = allowed;
	}

	@Override
	public void releasePage() {
		super.releasePage();
		if (controlScroll != null) {
			controlScroll.removeAllViews();
			controlScroll = null;
		}
		if (layoutScroll != null) {
			layoutScroll.removeAllViews();
			layoutScroll = null;
		}

		if (actionsPanel != null) {
			actionsPanel.removeAllViews();
			actionsPanel = null;
		}

		if (eventsPanel != null) {
			eventsPanel.removeAllViews();
			eventsPanel = null;
		}
		// Cleared so that getHelpUrl and showBar do not match a panel that is being torn down.
		activeGroup = null;
		if (buttonPanel != null) {
			buttonPanel.removeAllViews();
			buttonPanel = null;
		}
		if (controlWidget != null) {
			controlWidget.destroy();
			controlWidget = null;
		}
		if (eventAdapter != null) {
			eventAdapter.clear();
			eventAdapter = null;
		}
		if (actionAdapter != null) {
			actionAdapter.clear();
			actionAdapter = null;
		}
		if (eventPanel != null) {
			eventPanel.release();
			eventPanel = null;
		}
		if (actionList != null) {
			actionList.release();
			actionList = null;
		}
	}

	@Override
	protected void onToggleSelected(ToggleButton selectedView) {
		super.onToggleSelected(selectedView);
		ViewGroup oldActiveGroup = activeGroup;
		if (controlButton.equals(selectedView)) {
			showControlPanel();
		} else if (layoutButton.equals(selectedView)) {
			showLayoutPanel();
			if (buttonPanel != null && buttonPanel.getParent() != null) {
				ViewAnimator.fadeOutAndRemove(buttonPanel, 600);
			}
		} else if (actionsButton.equals(selectedView)) {
			showActionsPanel();
			if (previewPanel != null && previewPanel.getParent() != null) {
				ViewAnimator.fadeOutAndRemove(previewPanel, 600);
			}
			if (buttonPanel != null && buttonPanel.getParent() != null) {
				ViewAnimator.fadeOutAndRemove(buttonPanel, 600);
			}
		} else if (eventsButton.equals(selectedView)) {
			showEventsPanel();
			if (previewPanel != null && previewPanel.getParent() != null) {
				ViewAnimator.fadeOutAndRemove(previewPanel, 600);
			}
			if (buttonPanel != null && buttonPanel.getParent() != null) {
				ViewAnimator.fadeOutAndRemove(buttonPanel, 600);
			}
		}
		if (oldActiveGroup != null) {
			ViewAnimator.fadeOutAndRemove(oldActiveGroup, 600);
		}
	}

	private void showActionsPanel() {
		activeGroup = actionsPanel;
		// addView would fail if the panel still had a parent. This relies on the previous fade-out
		// having removed it before the same tab is picked again.
		abstGroup.addView(actionsPanel);
		ViewAnimator.fadeIn(actionsPanel, 600);
	}

	private void showControlPanel() {
		activeGroup = controlScroll;
		abstGroup.addView(controlScroll);
		// The getParent checks keep the preview and button panel from being added twice when
		// moving between the Control and Layout tabs, where they were never removed.
		if (previewPanel != null && previewPanel.getParent() == null) {
			abstGroup.addView(previewPanel);
		}
		if (buttonPanel != null && buttonPanel.getParent() == null) {
			abstGroup.addView(buttonPanel);
		}
		ViewAnimator.fadeIn(controlScroll, 600);
	}

	private void showEventsPanel() {

		activeGroup = eventsPanel;
		abstGroup.addView(eventsPanel);
		ViewAnimator.fadeIn(eventsPanel, 600);
	}

	private void showLayoutPanel() {
		activeGroup = layoutScroll;
		abstGroup.addView(layoutScroll);
		if (previewPanel != null && previewPanel.getParent() == null) {
			abstGroup.addView(previewPanel);
		}
		ViewAnimator.fadeIn(layoutScroll, 600);
	}

	private void confirmDeleteAction(final Action action) {
		// Asks for confirmation before removing an action. The message is built from the given
		// action. On Yes, the editor to remove is read again from the list's current selection,
		// then removed from the adapter and its model removed from the edited control.
		YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {
			@Override
			public void onNoClicked() {
				super.onNoClicked();
			}

			@Override
			public void onYesClicked() {
				ActionEditor editor = (ActionEditor) actionList.getSelectedItem();
				actionAdapter.remove(editor);
				editedControl.removeAction(editor.getModel());
				super.onYesClicked();
			}

		};
		dialog.show();
		dialog.setTitle("Delete Action");
		// Called after show, so the dialog's title and message are set on a dialog that is already
		// visible.
		dialog.addMessage("Delete " + action.getDisplayName() + " " + action.createEditor().getLabel(0) + "?");
	}

	private void confirmDeleteEventHandler(final OnEvent handler) {
		// Same pattern as confirmDeleteAction. On Yes, the handler to remove is the event list's
		// current selection, taken from both the adapter and the edited control.
		YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {
			@Override
			public void onNoClicked() {
				super.onNoClicked();
			}

			@Override
			public void onYesClicked() {
				OnEvent handler = (OnEvent) eventPanel.getSelectedItem();
				eventAdapter.remove(handler);
				editedControl.removeEventHandler(handler);
				super.onYesClicked();
			}
		};
		dialog.show();
		dialog.setTitle("Delete Event Handler");
		dialog.addMessage("Delete " + handler.getValue() + " " + handler.getOwner() + "?");
	}

	private void addActionFromWidget(Widget widget) {
		// Opens the add-action page for the edited control. Only when it closes with Ok is the new
		// action appended, both as an editor row in the list and as an action on the control, so
		// the two stay in the same order.
		AddActionActivity addDialog = new AddActionActivity() {
			@Override
			public void onOk() {
				super.onOk();
				Action action = getAction();
				actionAdapter.add(action.createEditor());
				editedControl.addAction(action);
			}
		};
		addDialog.setScreenControl(editedControl);
		addDialog.setTransition(DataActivity.Transition.down_up);
		addDialog.openDataPage();
	}

	private void editAction(final Widget widget, ActionEditor editor) {
		// Opens the action dialog on an existing editor after giving it the widget's trigger
		// names, its default trigger and the device store. When the dialog is dismissed, the list
		// is refreshed and the same editor is selected again by its new position, since the edit
		// may change how its row displays.
		ActionSetupDialog setupDialog = new ActionSetupDialog(getActivity()) {
			@Override
			public void onDismiss() {
				super.onDismiss();
				@SuppressWarnings("unchecked") ActionEditor editor = (ActionEditor) actionList.getSelectedItem();

				actionAdapter.notifyDataSetChanged();
				int index = actionAdapter.getPosition(editor);
				actionList.selectRow(index);
			}
		};
		editor.setTriggerOptions(widget.getTriggerNames());
		editor.setDefaultTrigger(widget.getDefaultTrigger());
		editor.setDeviceStore(getModel());
		setupDialog.setAction(editor);
		setupDialog.show();
	}


	/**
	 * Fills the button panel with up to two buttons. The delete button comes first, and the
	 * template button is offset by buttonCount so it never overlaps it.
	 */
	private void addActionButtons(RelativeLayout panel) {
		int buttonWidth = ScreenLayout.isLargeScreen() ? 180:210;
		int buttonHeight = ScreenLayout.isLargeScreen() ? 70:100;
		int buttonCount = 0;
		// Although named as a position, this value is only used as the text size for both buttons.
		int buttonPosition = ScreenLayout.isLargeScreen() ? 20:30;
		// Delete is offered only until disableDelete switches it
		// off.
		if(deleteAllowed){
			ShiftButton deleteButton = new ShiftButton(panel.getContext());
			deleteButton.setText("Delete\nControl");
			deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(buttonPosition));
			Drawable closeImage = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.delete);
			closeImage.setBounds(ScreenLayout.applyScale(10), ScreenLayout.applyScale(0),
					ScreenLayout.applyScale(65), ScreenLayout.applyScale(55));
			deleteButton.setCompoundDrawablePadding(ScreenLayout.applyScale(20));
			deleteButton.setCompoundDrawables(closeImage, null, null, null);
			deleteButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(buttonPosition));
			deleteButton.setTransformationMethod(null);
			deleteButton.setPressShift(true);
			deleteButton.setBackgroundResource(R.drawable.setupbutton);
			deleteButton.setSilverStyle(0);
			deleteButton.setTextColor(Color.WHITE);

			RelativeLayout.LayoutParams deleteButtonLayout = new RelativeLayout.LayoutParams(
					ScreenLayout.applyScale(buttonWidth),
					ScreenLayout.applyScale(buttonHeight));
			deleteButton.setLayoutParams(deleteButtonLayout);
			buttonCount = 1;
			panel.addView(deleteButton);
			deleteButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
							// Lets the subclass hook act on the control first, then closes the
							// page with the blow transition.
							onDeleteControl(editedControl);
							setTransition(DataActivity.Transition.blow);
							closePage();
				}
			});
		}


		// Template creation is only offered for movable controls and only while setTemplateAllowed
		// has not switched it off. buildPanels creates the panel under the same conditions, so the
		// panel always holds at least one button.
		if(editedControl.isMovable() && templateAllowed){
			ShiftButton createTemplate = new ShiftButton(panel.getContext());
		createTemplate.setText("Add as\nTemplate");
		createTemplate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(buttonPosition));
		Drawable drawable = ContextCompat.getDrawable(IRControlApplication.getInstance(), R.drawable.store);
		drawable.setBounds(ScreenLayout.applyScale(10), ScreenLayout.applyScale(0),
				ScreenLayout.applyScale(65), ScreenLayout.applyScale(55));
		createTemplate.setCompoundDrawablePadding(ScreenLayout.applyScale(20));
		createTemplate.setCompoundDrawables(drawable, null, null, null);
		createTemplate.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		createTemplate.setTransformationMethod(null);
		createTemplate.setPressShift(true);
		createTemplate.setBackgroundResource(R.drawable.setupbutton);
		createTemplate.setSilverStyle(0);
		createTemplate.setTextColor(Color.WHITE);

		RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(
				ScreenLayout.applyScale(buttonWidth),
				ScreenLayout.applyScale(buttonHeight));
		// The second button is stacked below the first on large or portrait screens and placed
		// beside it otherwise. For example, with delete present on a large screen, buttonCount is
		// 1 and the top margin is applyScale(70) plus 10. On a small landscape screen, the left
		// margin is applyScale(210) plus 10.
		if(ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait()) {
			buttonLayout.setMargins(0, ScreenLayout.applyScale(buttonCount * buttonHeight) + 10, 0, 0);
		}else {
			buttonLayout.setMargins(buttonCount * (ScreenLayout.applyScale(buttonWidth) + 10), 0, 0, 0);
		}
		createTemplate.setLayoutParams(buttonLayout);
		panel.addView(createTemplate);
		createTemplate.setOnClickListener(new ThrottledClickListener(){
			@Override
			public void onThrottledClick(View v) {
				// Stores the edited control in the template repository and confirms with a message
				// sized for the current screen class.
				ControlRepository.getInstance().addControl(editedControl);
				Activity context = IRControlApplication.getCurrentActivity();
				MessageDialog md = new MessageDialog(context, "Control Template created", ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ?350:450), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 200:320));
				md.show();
			}
		});
		}
	}

	/**
	 * A null handler means create a new one. The dialog's reset callback then appends the handler
	 * it built to both the adapter and the control; for an existing handler it only refreshes the
	 * list.
	 */
	private void editEventHandler(final OnEvent handler) {
		EventHandlerDialog dialog = new EventHandlerDialog(editedControl.getWidget(), handler) {
			@Override
			public void reset() {
				super.reset();
				if (handler == null) {
					OnEvent newHandler = getHandler();
					eventAdapter.add(newHandler);
					editedControl.addEventHandler(newHandler);
				} else {
					eventAdapter.notifyDataSetChanged();
				}
			}
		};
		dialog.setDeviceStore(getModel());
		dialog.show();
	}

	/**
	 * Builds every panel once per page. This covers the preview (draggable controls only), the
	 * Control and Layout forms, the button panel, and the Actions and Events lists. The source
	 * widget, when given, is loaded into the control temporarily; otherwise the control is reset.
	 * buildContent calls this with null. Only the preview and button panel are added to abstGroup
	 * here; the four tab panels are added by the show methods.
	 */
	private void buildPanels(Widget source) {
		if (editedControl.isDraggable()) {
			previewPanel = new RelativeLayout(abstGroup.getContext());
			// The panel is 20 wider than the widget area to fit a 10 margin on each side. It is 60
			// taller to add a 40 band at the top for the "Preview" and scale labels.
			RelativeLayout.LayoutParams previewLayout = new RelativeLayout.LayoutParams(
					ScreenLayout.applyScale(previewWidth + 20),
					ScreenLayout.applyScale(previewHeight + 60));
			previewLayout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(20), 0, 0);
			previewPanel.setLayoutParams(previewLayout);
			abstGroup.addView(previewPanel);
			previewCanvas = new RelativeLayout(previewPanel.getContext());
			RelativeLayout.LayoutParams canvasLayout = new RelativeLayout.LayoutParams(
					ScreenLayout.applyScale(previewWidth + 20),
					ScreenLayout.applyScale(previewHeight + 20));
			canvasLayout.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(40), 0, 0);
			previewCanvas.setLayoutParams(canvasLayout);
			previewPanel.addView(previewCanvas);
			RelativeLayout widgetArea = new RelativeLayout(previewCanvas.getContext());
			RelativeLayout.LayoutParams areaLayout = new RelativeLayout.LayoutParams(
					ScreenLayout.applyScale(previewWidth),
					ScreenLayout.applyScale(previewHeight));
			areaLayout.setMargins(ScreenLayout.applyScale(10), ScreenLayout.applyScale(10), 0, 0);
			widgetArea.setLayoutParams(areaLayout);
			previewCanvas.addView(widgetArea);

			// Attaches the preview widget inside the inner area, so that its 10 margin leaves a
			// visible border of the canvas colour.
			attachWidgetTo(widgetArea);

			scaleText = new TextView(previewPanel.getContext());
			scaleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
			scaleText.setTextColor(NamedColors.defaultColor);
			RelativeLayout.LayoutParams scaleTextLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			scaleTextLayout.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(0),
					0, 0);
			scaleTextLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			scaleText.setLayoutParams(scaleTextLayout);
			previewPanel.addView(scaleText);
			TextView preview = new TextView(previewPanel.getContext());
			preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 24 : 34));
			preview.setText("Preview");
			preview.setTextColor(NamedColors.defaultColor);
			RelativeLayout.LayoutParams previewTextLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			previewTextLayout.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(0),
					0, 0);
			preview.setLayoutParams(previewTextLayout);
			previewPanel.addView(preview);

			// touching the preview toggles its background between black and white
			RelativeLayout dragResetPad = new RelativeLayout(previewPanel.getContext()) {
				boolean blackBackground = false;

				@Override
				public boolean onTouchEvent(MotionEvent t) {
					if (t.getAction() == MotionEvent.ACTION_DOWN) {
						previewCanvas.setBackgroundColor(blackBackground?Color.BLACK:Color.WHITE);
						blackBackground = !blackBackground;
					}
					return true;
				}
			};
			RelativeLayout.LayoutParams expanderLayout = new RelativeLayout.LayoutParams(
					ScreenLayout.applyScale(previewWidth + 20),
					ScreenLayout.applyScale(previewHeight + 20));
			expanderLayout.setMargins(ScreenLayout.applyScale(0), ScreenLayout.applyScale(40), 0, 0);
			dragResetPad.setBackgroundColor(Color.TRANSPARENT);
			dragResetPad.setLayoutParams(expanderLayout);
			previewPanel.addView(dragResetPad);
		}
		controlScroll = new LockableScrollView(abstGroup.getContext());
		RelativeLayout.LayoutParams scrollLayout = new RelativeLayout.LayoutParams(
				ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(720) : RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The margins keep the form clear of the preview panel. In unscaled units on a small
		// portrait screen, the preview is 230+60 tall with a 20 top margin, ending at 310, so the
		// form starts at 350. On a small landscape screen it is 400+20 wide plus 20 margin, ending
		// at 440, so the form starts at 460. Without a preview, portrait keeps room for the button
		// panel only when delete is allowed.
		if (ScreenLayout.isLargeScreen()) {
			if (!ScreenLayout.isPortrait()) {
				scrollLayout.setMargins(ScreenLayout.applyScale(editedControl.isDraggable() ? 350 : 20), ScreenLayout.applyScale(20),
						0, 0);
			}else{
				scrollLayout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(editedControl.isDraggable() ? 420:deleteAllowed?200 : 20),
						0, 0);
			}
		} else {
			if (ScreenLayout.isPortrait()) {
				scrollLayout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(editedControl.isDraggable() ? 350:deleteAllowed ? 260:20),
						0, 0);
			} else {
				scrollLayout.setMargins(ScreenLayout.applyScale(editedControl.isDraggable() ? 460 : 20), ScreenLayout.applyScale(20),
						0, 0);
			}
		}

		controlScroll.setLayoutParams(scrollLayout);
		RelativeLayout listContainer = new RelativeLayout(controlScroll.getContext());
		controlScroll.addView(listContainer);

		layoutScroll = new LockableScrollView(abstGroup.getContext());
		RelativeLayout.LayoutParams layoutLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (ScreenLayout.isLargeScreen()) {
			if (ScreenLayout.isPortrait()) {
				layoutLayout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(editedControl.isDraggable()? 420:deleteAllowed ? 200 : 20),
						0, 0);
			} else {
				layoutLayout.setMargins(ScreenLayout.applyScale(editedControl.isDraggable() ? 350 : 20), ScreenLayout.applyScale(20),
						0, 0);
			}
		} else {
			if (ScreenLayout.isPortrait()) {
				layoutLayout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(editedControl.isDraggable() ? 350:deleteAllowed ? 200 : 20),
						0, 0);
			} else {
				layoutLayout.setMargins(ScreenLayout.applyScale(editedControl.isDraggable() ? 460 : 20), ScreenLayout.applyScale(20),
						0, 0);
			}
		}
		layoutScroll.setLayoutParams(layoutLayout);
		RelativeLayout layoutContainer = new RelativeLayout(layoutScroll.getContext());
		layoutScroll.addView(layoutContainer);
		// A single builder fills both forms. attach is called three times, with extra height 0,
		// then 1, then 2. The first call writes into listContainer for the Control tab. After
		// newTable, new column widths and setContainer, the other two calls write into
		// layoutContainer for the Layout tab.
		FormBuilder control = new FormBuilder(listContainer, 3);
		control.setLabelTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
		control.setLabelTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 26 : 36));
		control.setDarkTheme();
		control.setRowGap(0);
		control.setCurrentY(ScreenLayout.applyScale(20));

		if (ScreenLayout.isLargeScreen()) {
			control.setColumnWidths(new int[]{ScreenLayout.applyScale(190), ScreenLayout.applyScale(360), ScreenLayout.applyScale(85)});
		} else if (ScreenLayout.isPortrait()) {
			control.setColumnWidths(new int[]{ScreenLayout.applyScale(280), ScreenLayout.applyScale(320), ScreenLayout.applyScale(130)});
		} else {
			control.setColumnWidths(new int[]{ScreenLayout.applyScale(280), ScreenLayout.applyScale(380), ScreenLayout.applyScale(130)});
		}
		editedControl.setDeviceStore(getModel());
		control.setExtraHeight(0);
		editedControl.attach(control);
		control.newTable(); //separate the two tables
		if (ScreenLayout.isLargeScreen()) {
			if (ScreenLayout.isPortrait()) {
				control.setColumnWidths(new int[]{ScreenLayout.applyScale(130), ScreenLayout.applyScale(130), ScreenLayout.applyScale(85)});
			} else {
				control.setColumnWidths(new int[]{ScreenLayout.applyScale(150), ScreenLayout.applyScale(200), ScreenLayout.applyScale(85)});
			}
		} else {
			control.setColumnWidths(new int[]{ScreenLayout.applyScale(220), ScreenLayout.applyScale(300), ScreenLayout.applyScale(130)});
		}
		control.setRowGap(0);
		control.setContainer(layoutContainer);
		control.setExtraHeight(1);

		editedControl.attach(control);

		if (ScreenLayout.isLargeScreen()) {
			// On large screens, the third attach starts at a fixed vertical position rather than
			// continuing below the second table.
			control.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 400 :500));
			control.setRowGap(0);
		}
		control.setExtraHeight(2);

		editedControl.attach(control);
		// Loading the widget or resetting has to happen before the state listener and validator
		// are installed and refresh runs, so the form's first validation sees the control's
		// values.
		if (source != null) {
			editedControl.loadWidgetTemporarily(source);
		} else {
			editedControl.reset();
		}
		control.setStateListener(new FormBuilder.StateChangeListener() {
			@Override
			public void onStateChanged(Validator container, boolean stateOK) {
				getOkButton().setEnabled(stateOK);
				if (stateOK) {
					updatePreview();
				}
			}
		});
		control.setValidator((Validator) editedControl);
		control.refresh();

		if (deleteAllowed || (editedControl.isMovable() && templateAllowed)) {
			buttonPanel = new RelativeLayout(abstGroup.getContext());
			RelativeLayout.LayoutParams settingsLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (ScreenLayout.isPortrait()) {
				if (!ScreenLayout.isLargeScreen()) {
					settingsLayout.setMargins(0, ScreenLayout.applyScale(20), ScreenLayout.applyScale(20), 0);
				} else {
					settingsLayout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(20), 40, 0);

				}
				settingsLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				if (!ScreenLayout.isLargeScreen()) {
					if(editedControl.isDraggable()) {
						settingsLayout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(0),
								0, ScreenLayout.applyScale(10));
						settingsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}else {
						settingsLayout.setMargins(ScreenLayout.applyScale(900), ScreenLayout.applyScale(20),
								0, 0);
					}
				} else {
					if(editedControl.isDraggable()) {
						settingsLayout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(20), 40, 0);
						settingsLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}else {
						settingsLayout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(20),
								40, 0);
						settingsLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				}
			}
			buttonPanel.setLayoutParams(settingsLayout);
			abstGroup.addView(buttonPanel);

			addActionButtons(buttonPanel);
		}
		actionsPanel = new RelativeLayout(abstGroup.getContext());
		// Edit and Delete are enabled only while a row is selected. After the user reorders rows,
		// the control's actions are cleared and rebuilt from the adapter, so the stored order
		// follows the list.
		actionList = new CommandListItem("Actions") {
			@Override
			public void onRowSelected(Object item) {
				super.onRowSelected(item);
				getEditButton().setEnabled(item != null);
				getDeleteButton().setEnabled(item != null);
			}

			@Override
			public void onSortFinished() {
				super.onSortFinished();
				editedControl.clearActions();
				for (int i = 0; i < actionAdapter.getCount(); i++) {
					ActionEditor editor = actionAdapter.getItem(i);
					editedControl.addAction(editor.getModel());
				}
			}
		};
		actionAdapter = new ItemListAdapter(getActivity());
		actionList.buildTable(
				actionsPanel,
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 600 : ScreenLayout.isPortrait() ? 720 : 1000),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		actionList.layoutButtons();
		actionList.setAdapter(actionAdapter);

		final Widget widgetRef = editedControl.getWidget();
		{
			// Fills the adapter with one editor per action already on the control, in the
			// control's order.
			Action[] actions = editedControl.getActions();
			ActionEditor[] editors = new ActionEditor[actions.length];
			for (int i = 0; i < actions.length; i++) {
				editors[i] = actions[i].createEditor();
			}
			actionAdapter.clear();
			actionAdapter.addAll(editors);
		}

		actionList.getAddButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				addActionFromWidget(widgetRef);
			}
		});
		actionList.getEditButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// Puts the selected editor into edit mode before opening the dialog, which is how
				// it differs from a newly added action.
				ActionEditor editor = (ActionEditor) actionList.getSelectedItem();
				editor.setEditState(EditMode.edit);
				editAction(widgetRef, editor);
			}
		});
		actionList.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				ActionEditor editor = (ActionEditor) actionList.getSelectedItem();
				confirmDeleteAction(editor.getModel());
			}
		});
		actionList.layoutButtons();
		eventPanel = new ListPanel("Event Handler") {
			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				getEditButton().setEnabled(item != null);
				getDeleteButton().setEnabled(item != null);
			}

		};

		eventAdapter = new SelectableArrayAdapter<OnEvent>(getActivity(), R.layout.listitem) {
			@Override
			public View createItemView(int position, ViewGroup parent) {
				// Builds a two-line row. Property and value share the first line, and the sender
				// sits on the second. On a small screen the label is applyScale(410) wide and the
				// value starts at applyScale(430), with the sender at top margin 40. On a large
				// screen these are 340, 360 and 30. Every text is limited to one line and ends
				// with an ellipsis.
				OnEvent event = getItem(position);
				int values = 30;
				int property;
				int o;
				if(!ScreenLayout.isLargeScreen()) {
					property = 30;
					values = 40;
					o = 430;
				}else{
					property = 20;
					o = 360;
				}
				RelativeLayout ll = new RelativeLayout(parent.getContext());
				ll.setLayoutParams(
						new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,
								ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 65 : 85)));
				TextView label = new TextView(ll.getContext());
				label.setText(event.getProperty());
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(property));
				label.setTextColor(getSelectedTextColor());
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
						ScreenLayout.applyScale(o - 20),
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(3), ScreenLayout.applyScale(6), 0);
				label.setLayoutParams(layout);
				label.setLines(1);
				label.setEllipsize(TextUtils.TruncateAt.END);
				ll.addView(label);
				TextView value = new TextView(ll.getContext());
				value.setText(event.getValue());
				value.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(property));
				value.setTextColor(getSelectedTextColor());
				RelativeLayout.LayoutParams valueLayout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				valueLayout.setMargins(ScreenLayout.applyScale(o), ScreenLayout.applyScale(3),
						ScreenLayout.applyScale(6), 0);
				value.setLayoutParams(valueLayout);
				value.setLines(1);
				value.setEllipsize(TextUtils.TruncateAt.END);
				ll.addView(value);
				TextView owner = new TextView(ll.getContext());
				owner.setText(event.getSender());
				owner.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(property));
				owner.setTextColor(getSelectedTextColor());
				RelativeLayout.LayoutParams ownerLayout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				ownerLayout.setMargins(ScreenLayout.applyScale(6), ScreenLayout.applyScale(values),
						ScreenLayout.applyScale(6), 0);
				owner.setLayoutParams(ownerLayout);
				owner.setLines(1);
				owner.setEllipsize(TextUtils.TruncateAt.END);
				ll.addView(owner);
				return ll;
			}
		};

		eventsPanel = new RelativeLayout(abstGroup.getContext());
		eventPanel.build(
				eventsPanel,
				ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 600 : ScreenLayout.isPortrait() ? 720 : 1000),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		eventPanel.resetButtons();
		eventPanel.setAdapter(eventAdapter);
		eventPanel.resetButtons();
		eventAdapter.clear();
		// The adapter holds the control's handler objects themselves. The edit dialog changes them
		// in place, which is why editEventHandler only calls notifyDataSetChanged for an existing
		// handler.
		eventAdapter.addAll(editedControl.getEventHandlers());

		eventPanel.getAddButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				editEventHandler(null);
			}

		});
		eventPanel.getEditButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				final OnEvent handler = (OnEvent) eventPanel.getSelectedItem();
				editEventHandler(handler);
			}

		});
		eventPanel.getDeleteButton().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				final OnEvent handler = (OnEvent) eventPanel.getSelectedItem();
				confirmDeleteEventHandler(handler);
			}

		});
	}

	/**
	 * Gives the preview widget a ScreenLayout whose three scaling methods multiply by
	 * previewScale. The field is read on each call, so after renderPreview changes previewScale,
	 * the next layout of the widget picks up the new factor without a new ScreenLayout.
	 */
	private void attachWidgetTo(final RelativeLayout canvas) {
		if (controlWidget != null) {
			ScreenLayout screen = new ScreenLayout(0, 0, 0) {
				@Override
				public float scaleFloat(int value) {
					return super.scaleFloat(value) * previewScale;
				}

				@Override
				public int scaleSize(int size) {
					return (int) (super.scaleSize(size) * previewScale);
				}

				@Override
				public int scalePercent(int percent) {
					return (int) (super.scalePercent(percent) * previewScale);
				}
			};
			controlWidget.init(screen, new Loader(), canvas);
		}
	}

	public ScreenControl getEditedControl() {
		return editedControl;
	}

	private int updateCounter = 0;
	private boolean updatePending = false;

	/**
	 * For a composite widget that already has child views, the calls are debounced. Each call
	 * increments updateCounter, and only one background task runs at a time. The task sleeps 600
	 * ms and renders only if no call arrived during that sleep; renderPreview then sets the
	 * counter to 0 on the UI thread, which ends the loop. Any other widget is rendered at once.
	 */
	public void updatePreview() {
		if (controlWidget instanceof CompositeWidget && ((CompositeWidget) controlWidget).getView().getChildCount() != 0) {
			updateCounter++;
			if (!updatePending) {
				ThreadPool.execute(new NoOpTask() {
					@Override
					public void run() throws InterruptedException {
						updatePending = true;
						int c = updateCounter;
						while (updateCounter != 0) {
							Thread.sleep(600);
							if (c == updateCounter) {
								renderPreview();
							}
							c = updateCounter;
							updatePending = false;
						}
					}
				}, "PreviewUpdate Starter");
			}
		} else {
			renderPreview();
		}
	}

	/**
	 * Copies the control's current values into the preview widget and works out a scale factor. It
	 * then rebuilds the widget at that scale. The work is posted, so it runs later than this call
	 * returns.
	 */
	public void renderPreview() {
		if (controlWidget == null) {
			return;
		}
		// the preview's views are built on the UI thread (a pool thread raced the page's own commit)
		ThreadPool.post(new NoOpTask() {
			@Override
			public void run() {
				updateCounter = 0;
				editedControl.loadWidget(controlWidget);
				Point size = ViewUtils.getRotatedSize(controlWidget.getScaledWidth(), controlWidget.getScaledHeight(), controlWidget.getRotation());
				if (size.x > ScreenLayout.applyScale(previewWidth) || size.y > ScreenLayout.applyScale(previewHeight)) {
					// The scale is the smaller of the two ratios, so the rotated widget fits both
					// bounds. For example, with applyScale leaving values unchanged, a preview of
					// 400 by 350 and a widget of 800 by 350, the factor is min(0.5, 1.0) = 0.5.
					// The label then reads "Scale: % 50.0", from round(5000)/100.
					previewScale = Math.min((float) ScreenLayout.applyScale(previewWidth) / size.x, (float) ScreenLayout.applyScale(previewHeight) / size.y);
					scaleText.setText("Scale: % " + Math.round(previewScale * 10000) / 100.0f);
					scaleText.forceLayout();
				} else {
					previewScale = 1.0f;
					scaleText.setText("");
				}
				// A composite widget is rebuilt through the control with the new scale. This cast
				// requires every control that has a CompositeWidget preview to be a
				// CompositeControl.
				if (controlWidget instanceof CompositeWidget) {
					((CompositeControl) editedControl).rebuildWidget(previewScale, (CompositeWidget) controlWidget);
				} else {
					controlWidget.buildLayout();
				}
			}
		});
	}

	@Override
	public String getHelpUrl(String language) {
		if ("de".equals(language)) {
			if (activeGroup == controlScroll) {
				if (editedControl instanceof AppearanceControl) {
					return "http://docs.example/handbuch/layaout-editor/fragment-konfiguration";
				} else if (editedControl instanceof ImageViewEditor) {
					return "http://docs.example/handbuch/layaout-editor/controls/bild";
				} else if (editedControl instanceof ImageButtonEditor) {
					return "http://docs.example/handbuch/layaout-editor/controls/bildschaltflaeche";
				} else if (editedControl instanceof CompositeControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/composite";
				} else if (editedControl instanceof DeviceListSetupControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/deviceliste";
				} else if (editedControl instanceof WheelSetupControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/drehregler";
				} else if (editedControl instanceof ProgressBarControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/fortschrittsanzeige";
				} else if (editedControl instanceof TvChannelListControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/kanalliste";
				} else if (editedControl instanceof NavigatorPadControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/navigationsflaeche";
				} else if (editedControl instanceof DimmerSetupControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/schieberegler";
				} else if (editedControl instanceof PowerSwitchEditor) {
					return "http://docs.example/handbuch/layaout-editor/controls/stromschalter";
				}else if (editedControl instanceof PageMenuControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/seitenmenu";
				} else if (editedControl instanceof TabControlEditor) {
					return "http://docs.example/handbuch/layaout-editor/controls/tab-control";
				} else if (editedControl instanceof TextLabelControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/text";
				} else if (editedControl instanceof TextButtonEditor) {
					return "http://docs.example/handbuch/layaout-editor/controls/textschaltflaeche";
				} else if (editedControl instanceof VideoControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/videocontrol";
				} else if (editedControl instanceof ViewLinkControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/view-link";
				} else if (editedControl instanceof WebViewControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/web-view";
				} else if (editedControl instanceof TvZapControl) {
					return "http://docs.example/handbuch/layaout-editor/controls/zap-element";
				}
			}
			if (activeGroup == layoutScroll) {
				if (editedControl instanceof AppearanceControl) {
					return "http://docs.example/handbuch/layaout-editor/fragment-konfiguration";
				} else {
					return "http://docs.example/handbuch/layaout-editor/control-layout";
				}
			} else if (activeGroup == actionsPanel) {
				return "http://docs.example/handbuch/layout-editor/aktionen/";
			} else if (activeGroup == eventsPanel) {
				return "http://docs.example/handbuch/layout-editor/events/";
			}
		}
		if (activeGroup == controlScroll) {
			if (editedControl instanceof AppearanceControl) {
				return "http://docs.example/manual/layaout-editor/fragment-configuration";
			} else if (editedControl instanceof ImageViewEditor) {
				return "http://docs.example/manual/layaout-editor/controls/image";
			} else if (editedControl instanceof ImageButtonEditor) {
				return "http://docs.example/manual/layaout-editor/controls/image-button";
			} else if (editedControl instanceof CompositeControl) {
				return "http://docs.example/manual/layaout-editor/controls/composite";
			} else if (editedControl instanceof DeviceListSetupControl) {
				return "http://docs.example/manual/layaout-editor/controls/device-list";
			} else if (editedControl instanceof WheelSetupControl) {
				return "http://docs.example/manual/layaout-editor/controls/wheel-control";
			} else if (editedControl instanceof ProgressBarControl) {
				return "http://docs.example/manual/layaout-editor/controls/progressbar";
			} else if (editedControl instanceof TvChannelListControl) {
				return "http://docs.example/manual/layaout-editor/controls/channel-list";
			} else if (editedControl instanceof NavigatorPadControl) {
				return "http://docs.example/manual/layaout-editor/controls/navigation-pad";
			} else if (editedControl instanceof DimmerSetupControl) {
				return "http://docs.example/manual/layaout-editor/controls/dimmer";
			} else if (editedControl instanceof PowerSwitchEditor) {
				return "http://docs.example/manual/layaout-editor/controls/power-switch";
			}else if (editedControl instanceof PageMenuControl) {
				return "http://docs.example/manual/layaout-editor/controls/page-menu";
			} else if (editedControl instanceof TabControlEditor) {
				return "http://docs.example/manual/layaout-editor/controls/tab-control";
			} else if (editedControl instanceof TextLabelControl) {
				return "http://docs.example/manual/layaout-editor/controls/text";
			} else if (editedControl instanceof TextButtonEditor) {
				return "http://docs.example/manual/layaout-editor/controls/text-button";
			} else if (editedControl instanceof VideoControl) {
				return "http://docs.example/manual/layaout-editor/controls/video-control";
			} else if (editedControl instanceof ViewLinkControl) {
				return "http://docs.example/manual/layaout-editor/controls/view-link";
			} else if (editedControl instanceof WebViewControl) {
				return "http://docs.example/manual/layaout-editor/controls/web-view";
			} else if (editedControl instanceof TvZapControl) {
				return "http://docs.example/manual/layaout-editor/controls/zap-control";
			}
		}
		if (activeGroup == layoutScroll) {
			if (editedControl instanceof AppearanceControl) {
				return "http://docs.example/manual/layaout-editor/fragment-configuration";
			} else {
				return "http://docs.example/manual/layaout-editor/control-layout";
			}
		} else if (activeGroup == actionsPanel) {
			return "http://docs.example/manual/layout-editor/aktionen/";
		} else if (activeGroup == eventsPanel) {
			return "http://docs.example/manual/layout-editor/events/";
		}
		return null;

	}

	@Override
	public void buildContent(RelativeLayout abstractView) {
		// addOkButton places Ok and Cancel after the four tabs. The final
		// selectToggle fires onToggleSelected, which adds the Control tab.
		lockOrientation();
		// Stored before the tab buttons are created, because selectToggle at the end leads to the
		// show methods adding panels to this root.
		this.abstGroup = abstractView;
		setTitle(editedControl.getControlTypeText());
		// Small portrait screens get narrower tab buttons (155) than large portrait ones (160).
		// Landscape uses the default width.
		if (!ScreenLayout.isLargeScreen() && ScreenLayout.isPortrait()) {
			controlButton = addToggleButton("Control", R.drawable.page_layout, ScreenLayout.applyScale(155));
			layoutButton = addToggleButton("Layout", R.drawable.graphics, ScreenLayout.applyScale(155));
			actionsButton = addToggleButton("Actions", R.drawable.commands, ScreenLayout.applyScale(155));
			eventsButton = addToggleButton("Events", R.drawable.event, ScreenLayout.applyScale(155));
		} else if (ScreenLayout.isPortrait()) {
			controlButton = addToggleButton("Control", R.drawable.page_layout, ScreenLayout.applyScale(160));
			layoutButton = addToggleButton("Layout", R.drawable.graphics, ScreenLayout.applyScale(160));
			actionsButton = addToggleButton("Actions", R.drawable.commands, ScreenLayout.applyScale(160));
			eventsButton = addToggleButton("Events", R.drawable.event, ScreenLayout.applyScale(160));
		} else {
			controlButton = addToggleButton("Control", R.drawable.page_layout);
			layoutButton = addToggleButton("Layout", R.drawable.graphics);
			actionsButton = addToggleButton("Actions", R.drawable.commands);
			eventsButton = addToggleButton("Events", R.drawable.event);
		}
		addOkButton();
		buildPanels(null);
		selectToggle(controlButton);
	}

	// hook for subclasses, called when the user deletes the edited control
	public void onDeleteControl(ScreenControl control) {
	}

	/**
	 * Must be called before buildContent. For a draggable control it creates a preview widget of
	 * the same class through its no-argument constructor. The widget is placed 30 below the top
	 * with its margins suppressed, and a listener centres and rotates each view it creates. If
	 * creation fails, the error is logged and controlWidget is left as it was, null on a first
	 * call, so the page shows no preview.
	 */
	public void setEditedControl(ScreenControl control) {
		editedControl = control;
		if (editedControl != null) {
			if (editedControl.isDraggable()) {

				try {
					controlWidget = control.getWidget().getClass().newInstance();

					controlWidget.setX(0);
					controlWidget.setY(ScreenLayout.applyScale(30));
					controlWidget.suppressMargins();
					controlWidget.setViewListener(new Widget.ViewListener() {
						@Override
						public void onViewCreated(View view) {

							Point p = ViewUtils.getRotatedSize(controlWidget.getScaledWidth(), controlWidget.getScaledHeight(), controlWidget.getRotation());
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
							// Shifts the view by half the difference between the rotated bounds
							// and the unrotated size, scaled by previewScale. Rotation then turns
							// it about its centre inside those bounds. For example, if
							// getRotatedSize gives 100 by 200 for a 200 by 100 widget at scale 1,
							// the left margin moves by -50 and the top margin by +50.
							lp.leftMargin += (p.x * previewScale - controlWidget.getScaledWidth() * previewScale) / 2;
							lp.topMargin += (p.y * previewScale - controlWidget.getScaledHeight() * previewScale) / 2;
							view.setRotation(controlWidget.getRotation());
						}
					});

				} catch (Exception e) {
					Log.logWithoutThrowable("Error while initialize Control Property Content", LogCategory.CONFIGURATION);
				}
			}
		}
	}

	@Override
	public void showBar() {
		super.showBar();
		// Redraws the preview when the bar comes back while the Control tab is showing, since that
		// is the tab where it is visible and editable.
		if (controlScroll == activeGroup) {
			renderPreview();
		}
	}

	@Override
	public void onOk() {
		// Commits the edited values to the control before its widget's size is read below.
		super.onOk();
		editedControl.commit();
		Point point = getScreenSize();
		if (point != null) {
			int movedX = point.x;
			int movedY = point.y;
			Widget widget = editedControl.getWidget();
			// right and bottom come back to the stored point: with point.x 800 and a width of 200,
			// left is 600 and right is 800. The blow transition is chosen when that corner lies
			// outside the screen, and the point is stored again.
			int left = movedX - widget.getScaledWidth();
			int top = movedY - widget.getScaledHeight();
			int right = left + widget.getScaledWidth();
			int bottom = top + widget.getScaledHeight();
			if ((right > ScreenLayout.getScreenWidth()) || (bottom > ScreenLayout.getScreenHeight())) {
				setTransition(DataActivity.Transition.blow);
			}
			setScreenSize(new Point(right, bottom));
		}
	}
}
