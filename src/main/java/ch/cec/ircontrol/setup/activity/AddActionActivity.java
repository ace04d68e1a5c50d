/*
 * Runs a setup page where the user builds one Action in three steps: choose an actor (a gateway or
 * a system entry such as pages, macros or commands), choose a target or command, then fill in the
 * action's form. A selection from a ListPanel flows through selectActor, selectTarget or
 * selectCommand into showAction, which builds the form in pickerLayout and lets the editor's
 * validity switch the OK button on and off. The fields selectedActor, selectedTarget,
 * currentPicker and animate are shared state: currentPicker is the picker panel on screen, and
 * animate chooses between fades and immediate view changes. buildContent must run first, because
 * it creates the header views and the actor picker that every later step writes to. On OK the
 * editor commits into currentAction, which callers read through getAction.
 */
package ch.cec.ircontrol.setup.activity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.ActionType;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.DeviceSelection;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.MyStromAction2;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.action.RadioControlAction;
import ch.cec.ircontrol.action.ReflectionAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.chromecast.ChromecastAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.NamedCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.editor.ViewAnimator;
import ch.cec.ircontrol.fritzbox.CommandRequest;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.hue.HueLightAction;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.openhab.OpenhabAction;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupPage2;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Pickers are created lazily and then detached from and re-attached to the same container, so one
 * ListPanel instance per picker lasts for the whole page.
 */
public class AddActionActivity extends SetupPageBase {

	/**
	 * Lists the gateways plus the fixed system entries. Its container leaves the screen once an
	 * actor is chosen, and Change Actor adds it back.
	 */
	private ListPanel actorPicker;
	private SelectableArrayAdapter<ActorItem> actorAdapter;

	/**
	 * Created on the first actor that needs a target list, then reused and refilled for each later
	 * actor.
	 */
	private ListPanel targetPicker;
	private SelectableArrayAdapter<TargetItem> targetAdapter;

	/**
	 * Shared by device targets and by actors that offer commands directly, such as secured
	 * gateways and the COMMAND entry.
	 */
	private ListPanel commandPicker;
	private SelectableArrayAdapter<Command> commandAdapter;
	/**
	 * The picker panel currently on screen, or null. slideLayouts moves it, and the Change buttons
	 * remove it before they show another picker.
	 */
	private ListPanel currentPicker;

	/**
	 * Root layout handed to buildContent. The pickers and pickerLayout are all added to it
	 * directly, so removing one never affects the others.
	 */
	private RelativeLayout container;
	/**
	 * Holds the action form. showAction replaces it each time and clearEditor removes it.
	 */
	private RelativeLayout pickerLayout;

    /**
     * The action being edited and the value getAction returns. clearEditor calls init on it and
     * drops it.
     */
    private Action currentAction;
    private ActionEditor actionEditor;

    private RelativeLayout mainLayout;
    private ScreenControl screenControl;

	private FormBuilder formBuilder;
	private Button changeActorButton;
	private Button changeTargetButton;
	/**
	 * Set through setPresets. When either preset is non-null, it replaces the remembered defaults
	 * during preselection and stops saveDefaults from storing anything.
	 */
	private BaseGateway2 presetDevice;
	private Device2 presetTarget;
	private ActorItem selectedActor;
	private TargetItem selectedTarget;
	private ShiftImageButton actorImage;
	private TextView actorName;
	private TextView actorDescription;
	private ShiftImageButton targetImage;
	private TextView targetName;
	private TextView targetDescription;
	private TextView targetHeader;

	/**
	 * Unscaled top margin for the pickers, always passed through applyScale before use. It is
	 * fixed when the page is constructed, which works because buildContent locks the orientation.
	 */
	private int pickerMarginTop = ScreenLayout.isLargeScreen() ? 190 : ScreenLayout.isPortrait() ? 380 : 10;
	private boolean layoutDirty = false;
	/**
	 * When false, views are added and removed at once instead of fading. preselectGatewayAndDevice
	 * clears it for the restore, and showAction sets it back to true after each form is built.
	 */
	private boolean animate = true;

	// Preselects the preset or the last used gateway and device
	private void preselectGatewayAndDevice() {

		String gatewayId = null;
		String deviceId = null;

		// Presets win over stored settings. If only one preset is given, the other id stays null
		// and does not fall back to the stored setting.
		if (presetDevice != null || presetTarget != null) {
			gatewayId = presetDevice == null ? null : presetDevice.getId();
			deviceId = presetTarget == null ? null : presetTarget.getId();
		}
		else {
			gatewayId = IRControlApplication.getSetting("DefaultActionGateway");
			deviceId = IRControlApplication.getSetting("DefaultActionDevice");
		}

		// Animation is off so the restored actor and target appear at once when the page opens,
		// with no fades.
		animate = false;

		// The gateway must still exist. An unknown or empty id leaves the actor picker on screen
		// with nothing selected.
		if (!StringUtils.isEmpty(gatewayId)) {
			BaseGateway2 gw = SetupDataManager.getInstance().findGateway(gatewayId);
			if (gw != null) {
				selectActor(new ActorItem(gw));
				if (!StringUtils.isEmpty(deviceId)) {
					// The device id is matched only among the controls of this gateway. If nothing
					// matches, the target picker stays open for a manual choice.
					for (Device2 dev : SetupDataManager.getInstance().getControlsByGateway(gatewayId)) {
						if (deviceId.equals(dev.getId())) {
							selectTarget(new TargetItem(dev));
							if (currentPicker == commandPicker) {
								layoutDirty = false;
							}
							break;
						}
					}
				}
			}
		}

		// Animation is turned back on for the user's own selections that follow.
		animate = true;

	}

	/**
	 * Removes the form, drops the current action and editor, and disables OK. In portrait it then
	 * slides the header and the current picker back. Callers use it whenever a selection is
	 * undone.
	 */
	private void clearEditor() {

        if (pickerLayout != null) {
        	if (animate)
				ViewAnimator.fadeOutAndRemove(pickerLayout, 400);
        	else
            	container.removeView(pickerLayout);

        	pickerLayout = null;
        }

        if (currentAction != null) {
        	currentAction.init();
        	currentAction = null;
        }

        if (actionEditor != null) {
            actionEditor = null;
        }

        // Detaching the listener keeps the discarded form's validation from re-enabling OK after
        // the form has gone.
        if (formBuilder != null)
        	formBuilder.setStateListener(null);

		// OK stays disabled until a new form reports that it is valid.
		getOkButton().setEnabled(false);

		// Only portrait layouts stack the header, picker and form vertically, so landscape needs
		// no sliding.
		if (!ScreenLayout.isPortrait())
			return;

		int marginTop = 0;
		boolean visible = false;

		if (currentPicker != null && currentPicker.getContainer().getY() == 0 && mainLayout.getY() == 0)
			marginTop = ScreenLayout.applyScale(0);
		else {
			marginTop = ScreenLayout.applyScale(0);
			visible = true;
		}

		slideLayouts(marginTop, visible, 400);
	}

	/**
	 * Remembers the chosen gateway id and target device id for the next time the page opens. For a
	 * secured gateway, or when no target was chosen, the device setting is stored as null.
	 * Example: plain gateway gw1 with target tv stores gw1 and tv; a secured gateway gw2 stores
	 * gw2 and null. Nothing is stored when presets were supplied or when the actor is a system
	 * entry with no gateway.
	 */
	private void saveDefaults() {
		if (presetDevice != null || presetTarget != null)
			return;
		if (selectedActor == null || selectedActor.getDevice() == null)
			return;
		IRControlApplication.putSetting("DefaultActionGateway", selectedActor.getDevice().getId());
		IRControlApplication.putSetting("DefaultActionDevice", selectedTarget == null
				? null : selectedActor.getDevice().isSecured()
				? null : selectedTarget.getDevice().getId());
	}

	/**
	 * Moves mainLayout to marginTop and the current picker to marginTop plus a scaled yMove, in
	 * portrait only. It reads selectedActor without a null check, so an actor must already be
	 * selected. Example: on a small portrait screen with a plain gateway, yMove is 380, so the
	 * picker's top is marginTop + applyScale(380).
	 */
	private void slideLayouts(int marginTop, boolean visible, int delay) {

		if (!ScreenLayout.isPortrait())
			return;

		int yMove = 10;
		BaseGateway2 device = selectedActor.getDevice();
		// For secured and persistent actors selectActor hides the target header, so a smaller
		// offset places the picker nearer the actor row.
		if (device != null && (device.isSecured() || device.isPersistent())) {
			if (ScreenLayout.isLargeScreen())
				yMove = 190;
			else if (ScreenLayout.isPortrait())
				yMove = 210;
		}
		else {
			if (ScreenLayout.isLargeScreen())
				yMove = 190;
			else if (ScreenLayout.isPortrait())
				yMove = 380;
		}

		if (mainLayout != null) {
			// With visible set, mainLayout animates over 400 ms after the given delay. Otherwise
			// it jumps straight to the position.
			if (visible)
				mainLayout.animate().y(marginTop)
					.setDuration(400).setStartDelay(delay).start();
			else
				mainLayout.setY(marginTop);
		}
		else
			layoutDirty = false;

		if (currentPicker != null) {
			if (visible) {
				// Once the animation ends, the animated y is moved into topMargin and y and
				// translation are reset to 0. This makes the position survive later layout passes
				// and re-adds of the container. currentPicker is checked again because another
				// selection may have changed it while the animation ran.
				currentPicker.getContainer().animate().y(marginTop + ScreenLayout.applyScale(yMove))
					.setDuration(400).withEndAction(new Runnable() {

						@Override
						public void run() {
							if (currentPicker != null) {
								RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) currentPicker.getContainer().getLayoutParams();
								lp.topMargin = (int) currentPicker.getContainer().getY();
								currentPicker.getContainer().setLayoutParams(lp);
								currentPicker.getContainer().setY(0);
								currentPicker.getContainer().setTranslationY(0);
							}
						}
					}).setStartDelay(delay).start();
			}
			else {
				((RelativeLayout.LayoutParams) currentPicker.getContainer().getLayoutParams()).topMargin = marginTop + ScreenLayout.applyScale(yMove);
			}
		}
	}

	/**
	 * Builds the form for an action. It clears the old form, places a new pickerLayout, creates
	 * and configures the editor, wires its validity to OK, then fades the form in and slides the
	 * picker below it.
	 */
	private void showAction(Action action) {

		// When a form is already shown and layoutDirty is false, animation is turned off so the
		// old form is swapped out at once instead of fading.
		if (pickerLayout != null && !layoutDirty)
			animate = false;
		clearEditor();

		// On small landscape screens the form is placed at left applyScale(600) while the picker
		// starts at applyScale(700). Because they would overlap, the picker is faded out.
		if (!ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait() && currentPicker != null) {
			ViewAnimator.fadeOutAndRemove(currentPicker.getContainer(), 400);
			currentPicker = null;
		}

		pickerLayout = new RelativeLayout(container.getContext());
		RelativeLayout.LayoutParams pickerLp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(700), LayoutParams.MATCH_PARENT);
		// The left margin is scaled 20 in portrait, 760 on large landscape screens and 600 on
		// small landscape screens. The top margin is always scaled 20.
		pickerLp.setMargins(ScreenLayout.isLargeScreen() ? (ScreenLayout.isPortrait()
			? ScreenLayout.applyScale(20) : ScreenLayout.applyScale(760))
			: (ScreenLayout.isPortrait() ? ScreenLayout.applyScale(20) : ScreenLayout.applyScale(600)),
				ScreenLayout.applyScale(20), 0, 0);
		pickerLayout.setLayoutParams(pickerLp);
		container.addView(pickerLayout);

		currentAction = action;
		actionEditor = action.createEditor();
		// The editor starts in create mode because this page only adds new actions.
		actionEditor.setEditState(EditMode.create);

		// Editors that take a device get one preset. For a plain gateway it is the selected
		// target's device; for a secured gateway it is its single control, and only when exactly
		// one exists. In any other case no device is preset.
		if (actionEditor instanceof DeviceSelection && (selectedTarget != null
			|| (selectedActor.getDevice() != null && selectedActor.getDevice().isSecured()))) {
			if (selectedActor.getDevice() == null || !selectedActor.getDevice().isSecured())
				((DeviceSelection) actionEditor).setDevice(selectedTarget.getDevice());
			else {
				Device2[] devices = SetupDataManager.getInstance().getControlsByGateway(selectedActor.getDevice().getId());
				if (devices.length == 1)
					((DeviceSelection) actionEditor).setDevice(devices[0]);
			}
		}

        // The form has three columns. Large screens use scaled widths 180/300/76 and the others
        // 240/350/76.
        formBuilder = new FormBuilder(pickerLayout, 3);
        formBuilder.setDarkTheme();
        formBuilder.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        if (ScreenLayout.isLargeScreen())
       		formBuilder.setColumnWidths(new int[] {ScreenLayout.applyScale(180), ScreenLayout.applyScale(300), ScreenLayout.applyScale(76)});
        else
            formBuilder.setColumnWidths(new int[] {ScreenLayout.applyScale(240), ScreenLayout.applyScale(350), ScreenLayout.applyScale(76)});
        // The editor attaches to the form before its trigger options and defaults are set, and
        // refresh runs only after the validator and listener are in place.
        actionEditor.attach(formBuilder);

        // Trigger names come from the widget of the screen control given through setScreenControl.
        // Without one, the editor keeps its own trigger options.
        if (screenControl != null)
            actionEditor.setTriggerOptions(screenControl.getWidget().getTriggerNames());

        actionEditor.reset();
        if (screenControl != null && screenControl.getWidget() != null)
            actionEditor.setDefaultTrigger(screenControl.getWidget().getDefaultTrigger());
        formBuilder.setValidator(actionEditor);
        formBuilder.setStateListener(new FormBuilder.StateChangeListener() {

            @Override
            public void onStateChanged(Validator validator, boolean isValid) {
                // Each change in validity reported by the editor switches the page's OK button.
                getOkButton().setEnabled(isValid);
            }
        });
        formBuilder.refresh();

        // In portrait the fade waits 800 ms. The slides below start after 400 ms and last 400 ms,
        // so they finish at 800 ms, just as the form appears.
        if (animate)
        	ViewAnimator.fadeIn(pickerLayout, 400, ScreenLayout.isPortrait() ? 800 : 0);

        // Animation is turned back on after the suppression at the start of this method or during
        // preselection.
        animate = true;

		// The picker moves just below the form: the form's current bottom plus a scaled 20 gap.
		slideLayouts(formBuilder.getCurrentY() + ScreenLayout.applyScale(20), true, 400);

		layoutDirty = false;

	}

	/**
	 * Each command builds its own action type, so the form that opens depends on the command's
	 * class.
	 */
	private void selectCommand(Command command) {
		showAction(command.createCommandAction());
	}

	/**
	 * The macro action refers to the macro only by its id.
	 */
	private void selectMacro(Macro macro) {
		MacroAction action = new MacroAction();
		action.setId(macro.getId());
		showAction(action);
	}

	/**
	 * Pages and macros open their form straight away. A device target replaces the target picker
	 * with the command picker, filled with that device's commands sorted by key. It is also called
	 * by preselection and after a new target is added.
	 */
	private void selectTarget(TargetItem item) {

		if (item.getPage() != null) {
			selectPage(item.getPage());
			return;
		}

		if (item.getMacro() != null) {
			selectMacro(item.getMacro());
			return;
		}

		if (animate)
			ViewAnimator.fadeOutAndRemove(targetPicker.getContainer(), 400);
		else
			container.removeView(targetPicker.getContainer());

		// A reused command picker is added back with its base top margin and y and translation
		// reset, because slideLayouts may have left it offset.
		if (commandPicker == null) {
			createCommandPicker(container);
		}
		else {
			container.addView(commandPicker.getContainer());
			((RelativeLayout.LayoutParams) commandPicker.getContainer().getLayoutParams()).topMargin = ScreenLayout.applyScale(pickerMarginTop);
			commandPicker.getContainer().setY(0);
			commandPicker.getContainer().setTranslationY(0);
		}
		if (animate)
			ViewAnimator.fadeIn(commandPicker.getContainer(), 400);

		if (commandAdapter != null) {
			commandAdapter.clear();
			if (item != null)
				commandAdapter.addAll(item.getCommands());
			// The Add button appears only for devices that report isSupported, and it lets the
			// user create a new command for that device.
			if (item.getDevice().isSupported())
				commandPicker.getAddButton().setVisibility(View.VISIBLE);
			else
				commandPicker.getAddButton().setVisibility(View.INVISIBLE);
		}

		// As in the actor row, the item's subtitle goes into the name field and its title into the
		// description field.
		selectedTarget = item;
		targetImage.setImageResource(item.getIconRes());
		targetName.setText(item.getSubtitle());
		targetDescription.setText(item.getTitle());

		currentPicker = commandPicker;

		changeTargetButton.setEnabled(true);

	}

	/**
	 * Takes one of four routes. A persistent gateway opens a Bluesound form directly, the
	 * reflection entry opens its form, secured gateways and the COMMAND entry show the command
	 * picker, and every other actor shows the target picker.
	 */
	private void selectActor(ActorItem item) {

		changeActorButton.setEnabled(true);

		selectedActor = item;

		if (animate)
			ViewAnimator.fadeOutAndRemove(actorPicker.getContainer(), 400);
		else
			container.removeView(actorPicker.getContainer());

		actorImage.setImageResource(item.getIconRes());
		actorName.setText(item.getSubtitle());
		actorDescription.setText(item.getTitle());

		// A persistent gateway gets no picker. A BluesoundSystem uses its own id as the system,
		// while a BluesoundDevice uses its gateway's id plus a device attribute. For other
		// persistent gateways no form is opened, and the picker is still cleared.
		if (selectedActor.getDevice() != null && selectedActor.getDevice().isPersistent()) {
			BluesoundAction action = null;
			if (selectedActor.getDevice() instanceof BluesoundSystem) {
				action = new BluesoundAction();
				action.setSystem(selectedActor.getDevice().getId());
				showAction(action);
			}
			else if (selectedActor.getDevice() instanceof BluesoundDevice) {
				action = new BluesoundAction();
				action.setSystem(((BluesoundDevice) selectedActor.getDevice()).getGateway().getId());
				action.addAttribute("device", selectedActor.getDevice().getId());
				showAction(action);
			}
			targetHeader.setVisibility(View.INVISIBLE);
			currentPicker = null;
			return;
		}

		if (ActionType.REFLECTION.equals(selectedActor.getType())) {
			showAction(new ReflectionAction());
			targetHeader.setVisibility(View.INVISIBLE);
			currentPicker = null;
			return;
		}

		// Persistent gateways have already returned above, so this branch is reached by secured
		// gateways and by the COMMAND system entry.
		if ((selectedActor.getDevice() != null && (selectedActor.getDevice().isSecured() || selectedActor.getDevice().isPersistent()))
			|| ActionType.COMMAND.equals(selectedActor.getType())) {

			if (commandPicker == null) {
				createCommandPicker(container);
			}
			else {
				container.addView(commandPicker.getContainer());
			}
			if (animate)
				ViewAnimator.fadeIn(commandPicker.getContainer(), 400);

			currentPicker = commandPicker;

			commandAdapter.clear();
			commandAdapter.addAll(item.getCommands());
			TargetItem[] targetItems = selectedActor.buildTargets();
			// The Add button is shown only when the actor resolves to exactly one target device
			// and that device is supported. Zero or several devices leave nowhere to add a
			// command.
			if (targetItems.length == 1 && targetItems[0].getDevice().isSupported())
				commandPicker.getAddButton().setVisibility(View.VISIBLE);
			else
				commandPicker.getAddButton().setVisibility(View.INVISIBLE);

			targetHeader.setVisibility(View.INVISIBLE);

			// Slides with no delay, because no form fade has to finish first.
			slideLayouts(0, true, 0);

			return;

		}

		targetHeader.setVisibility(View.VISIBLE);

		if (targetPicker == null)
			createTargetPicker(container);
		else {
			container.addView(targetPicker.getContainer());
		}

		// Adding a new target is allowed only for a plain gateway. System entries, secured
		// gateways and persistent gateways have the Add button disabled.
		if (selectedActor == null || selectedActor.getDevice() == null ||
			(selectedActor.getDevice().isSecured()) || selectedActor.getDevice().isPersistent())
			targetPicker.getAddButton().setEnabled(false);
		else
			targetPicker.getAddButton().setEnabled(true);

		// The previous target is cleared so that showAction and saveDefaults do not use a target
		// that belongs to another actor.
		selectedTarget = null;
		if (targetAdapter != null) {
			targetAdapter.clear();
			if (item != null)
				targetAdapter.addAll(item.buildTargets());
		}

		currentPicker = targetPicker;

	}

	/**
	 * The page action refers to the page by file name and is set to return to the page.
	 */
	private void selectPage(SetupPage2 page) {
		PageAction action = new PageAction();
		action.setFile(page.getFileName());
		action.setReturnToPage(true);
		showAction(action);
	}

	/**
	 * Builds the command picker, whose rows show only the command key. It sits at left scaled 10
	 * on large or portrait screens and 700 on small landscape screens, next to the header.
	 */
	private void createCommandPicker(RelativeLayout container) {

		commandAdapter = new SelectableArrayAdapter<Command>(getActivity(), ch.cec.ircontrol.trial.R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {

				RelativeLayout rl = new RelativeLayout(parent.getContext());
				rl.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 46 : 56)));

				addText(rl, getItem(position).getKey(), ScreenLayout.applyScale(6), ScreenLayout.applyScale(10));

				return rl;
			}
		};

		commandPicker = new ListPanel("Select Command") {

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				if (item == null)
					return;
				selectCommand((Command) item);
			}
		};
		commandPicker.createDefault(container, ScreenLayout.applyScale((ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait()) ? 10 : 700),
			ScreenLayout.applyScale(pickerMarginTop), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 400 : 600), LayoutParams.MATCH_PARENT);
		commandPicker.getEditButton().setVisibility(View.INVISIBLE);
		commandPicker.getDeleteButton().setVisibility(View.INVISIBLE);
		commandPicker.resetButtons();
		// Adding a command for a secured or persistent actor uses that actor's single control.
		// Otherwise the command goes to the selected target's device. The click does nothing if
		// the actor has zero or several controls.
		commandPicker.getAddButton().setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {

				final Device2 targetDevice = selectedTarget == null ? null : selectedTarget.getDevice();

				final Command command;
				final Device2 device;
				if (selectedActor.getDevice().isPersistent() || selectedActor.getDevice().isSecured()) {
					TargetItem[] items = selectedActor.buildTargets();
					if (items.length != 1)
						return;
					command = items[0].getDevice().createCommand();
					device = items[0].getDevice();
				}
				else {
					command = selectedTarget.getDevice().createCommand();
					device = targetDevice;
				}

				EditCommandPage editPage = new EditCommandPage() {

					// After the edit page confirms, the new command goes into the list and the
					// device, the device is marked dirty, every device is saved, and the command
					// is selected in the picker.
					@Override
					public void onOk() {
						super.onOk();
						Command c = getCommand();
						commandAdapter.add(c);
						device.addCommand(c);
						device.markDirty();
						SetupDataManager.getInstance().saveDevices();
						commandPicker.selectItem(c);
					}
				};
				editPage.bind(selectedActor.getDevice(), device, command);
				editPage.openDataPage();
			}
		});
		commandPicker.resetListTopMargin();
		commandPicker.disableVerticalScrollbar();
		commandPicker.setDataAdapter(commandAdapter);

		// The newly created picker becomes the current one, so callers need not set it themselves.
		currentPicker = commandPicker;

	}

	/**
	 * Builds the target picker, whose rows show the item's icon with its subtitle and title on two
	 * lines, offset past the icon.
	 */
	private void createTargetPicker(RelativeLayout container) {

		targetAdapter = new SelectableArrayAdapter<TargetItem>(getActivity(), ch.cec.ircontrol.trial.R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {

				RelativeLayout rl = new RelativeLayout(parent.getContext());
				rl.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 80 : 100)));

				TargetItem item = getItem(position);
				int yMargin = ScreenLayout.isLargeScreen() ? 70 : 100;
				addImage(rl, item.getIconRes(), 10, 10, yMargin);
				addText(rl, item.getSubtitle(), yMargin + 20, 10);
				addText(rl, item.getTitle(), yMargin + 20, 40);

				return rl;
			}
		};

		targetPicker = new ListPanel("Select Target") {

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				if (item == null)
					return;
				selectTarget((TargetItem) item);
			}
		};
		targetPicker.createDefault(container, ScreenLayout.applyScale((ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait()) ? 10 : 700),
			ScreenLayout.applyScale(pickerMarginTop), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 400 : 600), LayoutParams.MATCH_PARENT);
		targetPicker.resetListTopMargin();
		targetPicker.getDeleteButton().setVisibility(View.INVISIBLE);
		targetPicker.getEditButton().setVisibility(View.INVISIBLE);
		targetPicker.resetButtons();
		targetPicker.disableVerticalScrollbar();
		targetPicker.setDataAdapter(targetAdapter);

		targetPicker.getAddButton().setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {

				// A confirmed new target is marked dirty, registered, saved and added to the list.
				// It is then selected, which moves straight on to its commands.
				AddTargetActivity dialog = new AddTargetActivity() {

					@Override
					public void onOk() {
						super.onOk();
						Device2 device = getWorkingTarget();
						device.markDirty();
						SetupDataManager.getInstance().addControl(device);
						SetupDataManager.getInstance().saveDevices();
						TargetItem item = new TargetItem(device);
						targetAdapter.add(item);
						selectTarget(item);
					}
				};

				// The dialog gets the current actor's gateway, because this Add button is enabled
				// only for plain gateways.
				dialog.setDevice(selectedActor.getDevice());
				dialog.openDataPage();
			}
		});
	}

	/**
	 * Fills the actor picker with one entry per gateway, sorted, and then appends the system
	 * entries in a fixed order. The reflection entry is added only in frog mode.
	 */
	private void createActorPicker(RelativeLayout container) {

		actorAdapter = new SelectableArrayAdapter<ActorItem>(getActivity(), ch.cec.ircontrol.trial.R.layout.listitem) {

			@Override
			public View createItemView(int position, ViewGroup parent) {

				RelativeLayout rl = new RelativeLayout(parent.getContext());
				rl.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 80 : 100)));

				ActorItem item = getItem(position);
				int yMargin = ScreenLayout.isLargeScreen() ? 70 : 100;
				addImage(rl, item.getIconRes(), 10, 10, yMargin);
				addText(rl, item.getSubtitle(), yMargin + 20, 10);
				addText(rl, item.getTitle(), yMargin + 20, 40);

				return rl;
			}
		};

		actorPicker = new ListPanel("Select Actor") {

			@Override
			public void onItemSelected(Object item) {
				super.onItemSelected(item);
				if (item == null)
					return;
				ActorItem actorItem = (ActorItem) item;
				selectActor(actorItem);
			}
		};

		actorPicker.createDefault(container, ScreenLayout.applyScale((ScreenLayout.isLargeScreen() || ScreenLayout.isPortrait()) ? 10 : 700),
			ScreenLayout.applyScale(pickerMarginTop), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 400 : 600), LayoutParams.MATCH_PARENT);
		actorPicker.resetListTopMargin();
		actorPicker.hideButtons();
		actorPicker.disableVerticalScrollbar();
		actorPicker.setDataAdapter(actorAdapter);

		BaseGateway2[] gateways = getModel().getGateways();
		ArrayList<ActorItem> list = new ArrayList<ActorItem>();
		for (BaseGateway2 gateway : gateways) {
			getModel().getControlsByGateway(gateway.getId());
			list.add(new ActorItem(gateway));
		}
		Collections.sort(list, new Comparator<ActorItem>() {

			@Override
			public int compare(ActorItem s1, ActorItem s2) {
				// Entries compare by subtitle, or by title when the subtitles are equal, ignoring
				// case. Example: two entries with subtitle "Bluesound Device" and titles "Kitchen"
				// and "bar" compare "kitchen" with "bar", so "bar" comes first.
				String c1 = s1.getSubtitle().equals(s2.getSubtitle()) ? s1.getTitle().toLowerCase()
					: s1.getSubtitle().toLowerCase();
				String c2 = s1.getSubtitle().equals(s2.getSubtitle()) ? s2.getTitle()
					: s2.getSubtitle();
				return c1.compareTo(c2.toLowerCase());
			}

		});
		actorAdapter.addAll(list);

		actorAdapter.add(new ActorItem(ActionType.PAGE));
		actorAdapter.add(new ActorItem(ActionType.MACRO));
		actorAdapter.add(new ActorItem(ActionType.COMMAND));
		if (IRControlApplication.isFrogMode())
			actorAdapter.add(new ActorItem(ActionType.REFLECTION));
	}

	/**
	 * Returns the committed action after onOk, and null once clearEditor has run without a new
	 * form.
	 */
	public Action getAction() {
		return currentAction;
	}

	@Override
	public String getHelpUrl(String language) {
		if ("de".equals(language)) {
			if (currentAction instanceof BluesoundAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/bluesound-aktion";
			else 	if (currentAction instanceof ChromecastAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/chromecast-aktion";
			else if (currentAction instanceof CommandRequest)
				return "http://docs.example/handbuch/layout-editor/aktionen/fritzaktion";
			else if (currentAction instanceof OpenhabAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/openhab-aktion";
			else if (currentAction instanceof GenericDeviceAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/generische-aktion";
			else if (currentAction instanceof IrAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/infrarot-aktion";
			else if (currentAction instanceof CommandAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/kommand-aktion";
			else if (currentAction instanceof ColorAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/farb-aktion";
			else if (currentAction instanceof RadioControlAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/funksig    nal-aktion";
			else if (currentAction instanceof HueLightAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/hue-aktion";
			else if (currentAction instanceof MyStromAction2)
				return "http://docs.example/handbuch/layout-editor/aktionen/mystrom-aktion";
			else if (currentAction instanceof PageAction)
				return "http://docs.example/handbuch/layout-editor/aktionen/page-aktion";
			return "http://docs.example/handbuch/layout-editor/aktionen/";
		}

		if (currentAction instanceof BluesoundAction)
			return "http://docs.example/manual/layout-editor/actions/bluesound-action";
		else 	if (currentAction instanceof ChromecastAction)
			return "http://docs.example/manual/layout-editor/actions/chromecast-action";
		else if (currentAction instanceof CommandRequest)
			return "http://docs.example/manual/layout-editor/actions/fritzaction";
		else if (currentAction instanceof OpenhabAction)
			return "http://docs.example/manual/layout-editor/actions/openhab-action";
		else if (currentAction instanceof GenericDeviceAction)
			return "http://docs.example/manual/layout-editor/actions/generic-action";
		else if (currentAction instanceof IrAction)
			return "http://docs.example/manual/layout-editor/actions/infrared-aktion";
		else if (currentAction instanceof CommandAction)
			return "http://docs.example/manual/layout-editor/actions/kommand-action";
		else if (currentAction instanceof ColorAction)
			return "http://docs.example/manual/layout-editor/actions/color-action";
		else if (currentAction instanceof RadioControlAction)
			return "http://docs.example/manual/layout-editor/actions/radio-control-action";
		else if (currentAction instanceof HueLightAction)
			return "http://docs.example/manual/layout-editor/actions/hue-action";
		else if (currentAction instanceof MyStromAction2)
			return "http://docs.example/manual/layout-editor/actions/mystrom-action";
		else if (currentAction instanceof PageAction)
			return "http://docs.example/manual/layout-editor/actions/page-action";
		return "http://docs.example/manual/layout-editor/actions/";
	}

	/**
	 * Builds the header: an actor row and a target row, each with icon, name, description and a
	 * Change button. It then adds OK, creates the actor picker and applies the preselection.
	 */
	@Override
	public void buildContent(final RelativeLayout container) {

		final RelativeLayout content = container;
		setTitle("Add Action");
        int headingFontSize = 30;
        int textFontSize = 20;
        int imageHeight = 90;
        int mainHeight = 190;

		this.container = container;
		// The orientation is locked because margins and offsets throughout the page are computed
		// from isPortrait when views are created.
		lockOrientation();

        // Screens that are not large get bigger fonts, icons and header height. The target row
        // then sits below the actor row instead of beside it.
        if (!ScreenLayout.isLargeScreen()) {
            headingFontSize = 42;
            textFontSize = 30;
        	mainHeight = 380;
            imageHeight = 120;
        }

        mainLayout = new RelativeLayout(container.getContext());
        RelativeLayout.LayoutParams mainLp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(720),
        	ScreenLayout.applyScale(mainHeight));
        mainLp.setMargins(0, 0, 0, 0);
        mainLayout.setLayoutParams(mainLp);
        container.addView(mainLayout);

    	TextView txt = new TextView(mainLayout.getContext());
    	txt.setText("Actor");
    	txt.setTextSize(0, ScreenLayout.textSize(headingFontSize));
    	txt.setTextColor(Color.WHITE);
    	RelativeLayout.LayoutParams txtLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	txtLp.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(10), 0, 0);
    	txt.setLayoutParams(txtLp);
    	mainLayout.addView(txt);

    	actorImage = new ShiftImageButton(mainLayout.getContext());
		RelativeLayout.LayoutParams actorImageLp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(imageHeight), ScreenLayout.applyScale(imageHeight));
		actorImageLp.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 60 : 70), ScreenLayout.applyScale(0), 0);
		actorImage.setLayoutParams(actorImageLp);
		actorImage.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.addView(actorImage);

		changeActorButton = addButton("Change\nActor", ch.cec.ircontrol.trial.R.drawable.send, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 170 : 230));
		styleButton(changeActorButton, ch.cec.ircontrol.trial.R.drawable.send);
		changeActorButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {

				if (selectedActor != null) {

					// Whichever picker is on screen is removed before the actor picker returns, so
					// only one picker is shown at a time.
					if (currentPicker != null) {
						if (animate)
							ViewAnimator.fadeOutAndRemove(currentPicker.getContainer(), 400);
						else
							content.removeView(currentPicker.getContainer());
					}

					currentPicker = null;

					content.addView(actorPicker.getContainer());
					actorImage.setImageResource(0);
					actorName.setText("");
					actorDescription.setText("");
					targetImage.setImageResource(0);
					targetName.setText("");
					targetDescription.setText("");
					targetDescription.setText("");

					changeActorButton.setEnabled(false);
					changeTargetButton.setEnabled(false);

					if (animate)
						ViewAnimator.fadeIn(actorPicker.getContainer(), 400, ScreenLayout.isPortrait() && pickerLayout != null ? 800 : 0);
					clearEditor();
				}
			}
		});

    	actorName = new TextView(mainLayout.getContext());
    	actorName.setTextSize(0, ScreenLayout.textSize(textFontSize));
    	actorName.setTextColor(Color.WHITE);
    	RelativeLayout.LayoutParams actorNameLp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 240 : 450), LayoutParams.WRAP_CONTENT);
    	actorNameLp.setMargins(ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(imageHeight + 30) : ScreenLayout.applyScale(imageHeight + 40),
    		ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(60) : ScreenLayout.applyScale(70), 0, 0);
    	actorName.setLayoutParams(actorNameLp);
    	mainLayout.addView(actorName);

    	actorDescription = new TextView(mainLayout.getContext());
    	actorDescription.setTextSize(0, ScreenLayout.textSize(textFontSize));
    	actorDescription.setTextColor(Color.WHITE);
    	RelativeLayout.LayoutParams actorDescriptionLp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 240 : 450), LayoutParams.WRAP_CONTENT);
    	actorDescriptionLp.setMargins(ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(imageHeight + 30) :
    		ScreenLayout.applyScale(imageHeight + 40), ScreenLayout.isLargeScreen() ?
    			ScreenLayout.applyScale(84) : ScreenLayout.applyScale(110), 0, 0);
    	actorDescription.setLayoutParams(actorDescriptionLp);
    	mainLayout.addView(actorDescription);

    	targetHeader = new TextView(mainLayout.getContext());
    	targetHeader.setText("Target");
    	targetHeader.setTextSize(0, ScreenLayout.textSize(headingFontSize));
    	targetHeader.setTextColor(Color.WHITE);
    	RelativeLayout.LayoutParams targetHeaderLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	// On large screens the target row starts at scaled x 370, beside the actor row. On other
    	// screens it sits below the actor icon.
    	targetHeaderLp.setMargins(ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(370) : ScreenLayout.applyScale(20),
    		ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(10) : ScreenLayout.applyScale(imageHeight + 90), 0, 0);
    	targetHeader.setLayoutParams(targetHeaderLp);
    	mainLayout.addView(targetHeader);

    	targetImage = new ShiftImageButton(mainLayout.getContext());
		RelativeLayout.LayoutParams targetImageLp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(imageHeight), ScreenLayout.applyScale(imageHeight));
		targetImageLp.setMargins(ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(370) : ScreenLayout.applyScale(20),
			ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(54) : ScreenLayout.applyScale(imageHeight + 160), ScreenLayout.applyScale(0), 0);
		targetImage.setLayoutParams(targetImageLp);
		targetImage.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.addView(targetImage);

		changeTargetButton = addButton("Change\nTarget", ch.cec.ircontrol.trial.R.drawable.target_device, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 170 : 230));
		styleButton(changeTargetButton, ch.cec.ircontrol.trial.R.drawable.target_device);
		changeTargetButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {

				// Only acts once a target has been chosen. The actor stays selected, and the
				// target picker shows its last list again.
				if (selectedTarget != null) {

					if (currentPicker != null) {
						if (animate)
							ViewAnimator.fadeOutAndRemove(currentPicker.getContainer(), 400);
						else
							content.removeView(currentPicker.getContainer());
					}

					currentPicker = null;

					content.addView(targetPicker.getContainer());

					currentPicker = targetPicker;
					targetImage.setImageResource(0);
					targetName.setText("");
					targetDescription.setText("");

					if (animate)
						ViewAnimator.fadeIn(targetPicker.getContainer(), 400, pickerLayout != null && ScreenLayout.isPortrait() ? 800 : 0);

					changeTargetButton.setEnabled(false);
					clearEditor();
				}
			}
		});

    	targetName = new TextView(mainLayout.getContext());
    	targetName.setTextSize(0, ScreenLayout.textSize(textFontSize));
    	targetName.setTextColor(Color.WHITE);
    	RelativeLayout.LayoutParams targetNameLp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 350 : 450), LayoutParams.WRAP_CONTENT);
    	targetNameLp.setMargins(ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(imageHeight + 380) : ScreenLayout.applyScale(imageHeight + 30),
    		ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(60) : ScreenLayout.applyScale(imageHeight + 160), 0, 0);
    	targetName.setLayoutParams(targetNameLp);
    	mainLayout.addView(targetName);

    	targetDescription = new TextView(mainLayout.getContext());
    	targetDescription.setTextSize(0, ScreenLayout.textSize(textFontSize));
    	targetDescription.setTextColor(Color.WHITE);
    	RelativeLayout.LayoutParams targetDescriptionLp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 350 : 450), LayoutParams.WRAP_CONTENT);
    	targetDescriptionLp.setMargins(ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(imageHeight + 380) : ScreenLayout.applyScale(imageHeight + 30),
    		ScreenLayout.isLargeScreen() ? ScreenLayout.applyScale(84) : ScreenLayout.applyScale(imageHeight + 190), 0, 0);
    	targetDescription.setLayoutParams(targetDescriptionLp);
    	mainLayout.addView(targetDescription);

		addOkButton();
		createActorPicker(container);

		// Preselection runs last because selectActor and selectTarget write to the header views,
		// the buttons and the actor picker created above.
		preselectGatewayAndDevice();


	}

	/**
	 * Must be called before buildContent, because preselection reads the presets there.
	 */
	public void setPresets(BaseGateway2 device, Device2 target) {
		presetDevice = device;
		presetTarget = target;
	}

	/**
	 * Must be set before a form opens for its trigger names and default trigger to be used.
	 */
	public void setScreenControl(ScreenControl screenControl) {
	    this.screenControl = screenControl;
	}

	@Override
	public void onOk() {
		super.onOk();
		// The editor writes its form into currentAction, which getAction returns. OK can
		// only be pressed once an editor has reported a valid form.
		actionEditor.commit();
		// Defaults are stored only on OK, so cancelling leaves the previously remembered selection
		// in place.
		saveDefaults();
	}

	/**
	 * A list entry that holds either a gateway or a system ActionType, depending on which
	 * constructor built it. The other field stays null.
	 */
	private class ActorItem {

		private BaseGateway2 device;
		private ActionType type;

		public ActorItem(BaseGateway2 device) {
			this.device = device;
		}

		public ActorItem(ActionType type) {
			this.type = type;
		}

		public ActionType getType() {
			return type;
		}

		/**
		 * A secured or persistent gateway with exactly one control yields that control's commands
		 * sorted by key, ignoring case. The COMMAND entry yields one NamedCommand per CommandType.
		 * Every other case yields an empty array.
		 */
		public Command[] getCommands() {
			if (device != null && (device.isSecured() || device.isPersistent())) {
				Device2[] targets = SetupDataManager.getInstance().getControlsByGateway(device.getId());
				if (targets.length == 1) {
					Command[] commands = targets[0].getCommands();
					Arrays.sort(commands, new Comparator<Command>() {
						@Override
						public int compare(Command c0, Command c1) {
							return c0.getKey().compareToIgnoreCase(c1.getKey());
						}
					});
					return commands;
				}
			}
			else if (ActionType.COMMAND.equals(type)) {
				ArrayList<NamedCommand> list = new ArrayList<NamedCommand>();
				for (CommandAction.CommandType cType : CommandAction.CommandType.values())
					list.add(new NamedCommand(cType));
				return list.toArray(new Command[list.size()]);
			}
			return new Command[0];
		}

		public BaseGateway2 getDevice() {
			return device;
		}

		/**
		 * A gateway uses its own icon. System entries use fixed drawables, and an unmatched entry
		 * returns 0.
		 */
		public int getIconRes() {
			if (device != null)
				return device.getIconResource();
			if (ActionType.PAGE.equals(type))
				return ch.cec.ircontrol.trial.R.drawable.layout;
			if (ActionType.MACRO.equals(type))
				return ch.cec.ircontrol.trial.R.drawable.rec_on;
			if (ActionType.COMMAND.equals(type))
				return ch.cec.ircontrol.trial.R.drawable.system_run;
			if (ActionType.REFLECTION.equals(type))
				return ch.cec.ircontrol.trial.R.drawable.system_run;
			return 0;
		}

		/**
		 * A gateway's title falls back to its id when its name is empty. Example: name "" and id
		 * "gw1" gives "gw1".
		 */
		public String getTitle() {
			if (device != null)
				return StringUtils.isEmpty(device.getName()) ? device.getId() : device.getName();
			if (ActionType.PAGE.equals(type))
				return "Page Repository";
			if (ActionType.MACRO.equals(type))
				return "Macro Repository";
			if (ActionType.COMMAND.equals(type))
				return "System Commands";
			if (ActionType.REFLECTION.equals(type))
				return "Java Reflection";
			return "";
		}

		public String getSubtitle() {
			if (device != null)
				return device instanceof BluesoundDevice ? "Bluesound Device" : device.getDescription();
			if (ActionType.PAGE.equals(type))
				return "IRControl System";
			if (ActionType.MACRO.equals(type))
				return "IRControl System";
			if (ActionType.COMMAND.equals(type))
				return "IRControl System";
			if (ActionType.REFLECTION.equals(type))
				return "IRControl System";
			return "";
		}

		/**
		 * A secured or persistent gateway yields its single control, or nothing when it has zero
		 * or several. A plain gateway yields every control, sorted by name with the id as
		 * fallback. Example: "TV" and a control with an empty name and id "amp" sort "amp" first.
		 * Pages sort by page name, falling back to the base name, and keep only Normal and Multi
		 * types. Macros sort by id.
		 */
		private TargetItem[] buildTargets() {
			ArrayList<TargetItem> items = new ArrayList<TargetItem>();
			if (device != null) {
				if (device.isSecured() || device.isPersistent()) {
					Device2[] targets = SetupDataManager.getInstance().getControlsByGateway(device.getId());
					if (targets.length == 1)
						items.add(new TargetItem(targets[0]));
				}
				else {
					Device2[] targets = SetupDataManager.getInstance().getControlsByGateway(device.getId());
					Arrays.sort(targets, new Comparator<Device2>() {

						@Override
						public int compare(Device2 d0, Device2 d1) {
							String s0 = d0.getName();
							if (StringUtils.isEmpty(s0))
								s0 = d0.getId();
							String s1 = d1.getName();
							if (StringUtils.isEmpty(s1))
								s1 = d1.getId();
							return s0.compareToIgnoreCase(s1);
						}
					});
					for (Device2 target : targets)
						items.add(new TargetItem(target));
				}
			}
			else if (ActionType.PAGE.equals(type)) {
				SetupPage2[] pages = SetupDataManager.getInstance().getSetups();
				Arrays.sort(pages, new Comparator<SetupPage2>() {

					@Override
					public int compare(SetupPage2 title0, SetupPage2 title1) {
						String p0 = title0.getPageName();
						if (StringUtils.isEmpty(p0))
							p0 = title0.getBaseName();
						String p1 = title1.getPageName();
						if (StringUtils.isEmpty(p1))
							p1 = title1.getBaseName();
						return p0.compareToIgnoreCase(p1);
					}
				});
				for (SetupPage2 page : pages) {
					// Normal is matched by both name() and toString(), so either stored form of
					// the page type is accepted.
					if (PageType2.Normal.name().equals(page.getPageType()) || PageType2.Normal.toString().equals(page.getPageType()) ||
						PageType2.Multi.name().equals(page.getPageType()))
					items.add(new TargetItem(page));
				}
			}
			else if (ActionType.MACRO.equals(type)) {
				Macro[] macros = SetupDataManager.getInstance().getMacros();
				Arrays.sort(macros, new Comparator<Macro>() {

					@Override
					public int compare(Macro title0, Macro title1) {
						String p0 = title0.getId();
						String p1 = title1.getId();
						return p0.compareToIgnoreCase(p1);
					}
				});
				for (Macro macro : macros)
					items.add(new TargetItem(macro));
			}
			return items.toArray(new TargetItem[items.size()]);
		}
	}

	/**
	 * A list entry that holds exactly one of a device, a page or a macro, set by its constructor.
	 * selectTarget checks page and then macro, and treats anything else as a device.
	 */
	private class TargetItem {

		private Device2 device;
		private SetupPage2 page;
		private Macro macro;

		public TargetItem(Device2 device) {
			this.device = device;
		}

		public TargetItem(SetupPage2 page) {
			this.page = page;
		}

		public TargetItem(Macro macro) {
			this.macro = macro;
		}

		/**
		 * Only device entries have commands, sorted by key ignoring case. Pages and macros return
		 * an empty array.
		 */
		public Command[] getCommands() {
			if (device != null) {
				Command[] commands = device.getCommands();
				Arrays.sort(commands, new Comparator<Command>() {
					@Override
					public int compare(Command title0, Command title1) {
						return title0.getKey().compareToIgnoreCase(title1.getKey());
					}
				});
				return commands;
			}
			return new Command[0];
		}

		public Device2 getDevice() {
			return device;
		}

		/**
		 * Device, page and macro entries each get one fixed drawable, and 0 when none is set.
		 */
		public int getIconRes() {
			if (device != null)
				return ch.cec.ircontrol.trial.R.drawable.target_device;
			if (page != null)
				return ch.cec.ircontrol.trial.R.drawable.layout;
			if (macro != null)
				return ch.cec.ircontrol.trial.R.drawable.rec_on;
			return 0;
		}

		/**
		 * Device titles fall back to the id when the name is empty. Pages use their page name and
		 * macros their id.
		 */
		public String getTitle() {
			if (device != null)
				return StringUtils.isEmpty(device.getName()) ? device.getId() : device.getName();
			if (page != null)
				return page.getPageName();
			if (macro != null)
				return macro.getId();
			return "";
		}

		/**
		 * Devices show their display type, pages their page type and macros their display name.
		 */
		public String getSubtitle() {
			if (device != null)
				return device.getDisplayType();
			if (page != null)
				return page.getPageType();
			if (macro != null)
				return macro.getDisplayName();
			return "";
		}

		public Macro getMacro() {
			return macro;
		}

		public SetupPage2 getPage() {
			return page;
		}

	}

}
