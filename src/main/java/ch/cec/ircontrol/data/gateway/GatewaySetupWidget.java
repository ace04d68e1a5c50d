/*
 * Runs one install step that binds an imported configuration item to a real gateway device,
 * letting the user pick a known transmitter, discover a new device, enter one by hand or pair a
 * Hue bridge. The constructor looks up a template gateway in the archive by the config "id".
 * attachContent then builds one of two forms: for a "scan" of "ir" or "irc", Existing/New radio
 * rows over IR transmitters already in DeviceStore; otherwise, for "new" or "manual" mode, a
 * type/id form with Search, manual edit and, for Hue, pairing. Each pick lands in selectedGateway
 * and is shown through setGateway or applyGatewaySelection, while a Validator on the FormBuilder
 * decides completion. save() writes the outcome into ArchiveManager and SetupDataManager according
 * to config type and mode, and reports the gateway in the background.
 */
package ch.cec.ircontrol.data.gateway;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.ccc.CccReporter;
import ch.cec.ircontrol.data.ArchiveManager;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.RadioButton;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.hue.RegisterUserRequest;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IrDroidUsbGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.GatewayEditLauncher;
import ch.cec.ircontrol.setup.dialogs.GatewayWizard;
import ch.cec.ircontrol.setup.dialogs.SensorPickerDialog;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;

/**
 * Holds two gateways. gateway is the archived template named by the config id, which save() fills
 * and registers. selectedGateway is the device the user picked or discovered, whose addresses and
 * credentials are copied into the template.
 */
public class GatewaySetupWidget extends InstallStep {

    private TextView deviceTypeLabel;
    private EditText deviceTypeField;
    private TextView deviceIdLabel;
    private EditText deviceIdField;
    private CheckBox macCheckBox;
    /**
     * Built once, lazily, in setupExistingGateways from DeviceStore and filtered to IR-capable
     * types. It is the list offered by the Select dialog.
     */
    private ArrayList<BaseGateway2> availableGateways;
    /**
     * Null until the user picks a device, the only candidate is preselected or a wizard returns
     * one. Both validators treat null as incomplete.
     */
    private BaseGateway2 selectedGateway;
    private RadioButton existingRadio;
    private RadioButton newRadio;
    private TextView statusLabel;
    private Button searchButton;
    private Button selectButton;

    /**
     * True once the user chooses New or when no existing gateway qualifies. In this mode the id
     * field is editable, an id already in DeviceStore fails validation, and save() also registers
     * the gateway with SetupDataManager.
     */
    private boolean newMode;
    private TextView macHintLabel;
    /**
     * Mirrors the MAC checkbox. In save(), when a refresh is pending and no "ipid" is configured,
     * true blanks the configured IP and false blanks the MAC, so only one address is kept.
     */
    private boolean storeByMac;

    /**
     * Created in attachContent. Every add, nextRow and setColumnWidths call acts at its current
     * row and position, so the order of these calls is the layout.
     */
    private FormBuilder layoutBuilder;

    /**
     * Created only when the template is a HueGateway and stays null otherwise, which the validator
     * checks before touching it.
     */
    private Button pairButton;

    /**
     * The archive's template for this step. It is null when the archive has no gateway with the
     * config id, and then attachContent builds no device form.
     */
    private BaseGateway2 gateway;

    public GatewaySetupWidget(Context ctx, ZipImport.Item config) {
        super(ctx, config);

        // A missing gateway is only logged, not thrown, so the step can still be built.
        this.gateway = ArchiveManager.getInstance().findGateway(config.getAttribute("id"));
        if (gateway == null) {
            Log.logWithoutThrowable("Gateway with id " + config.getAttribute("id") + " not found", LogCategory.WIDGET);
        }
    }

    /**
     * Adds the manual "edit" button with its label. On small landscape screens it starts a side
     * column 720 scaled units from the left, at the Search button's top margin, so the button sits
     * beside the form instead of below it.
     */
    private void addManualConfigButton() {
        if (!ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()) {
            // The cast needs searchButton to exist already inside a RelativeLayout, so this method
            // must run after the Search button has been added.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
            layoutBuilder.setCurrentY(lp.topMargin);

            layoutBuilder.setMarginLeft(ScreenLayout.applyScale(720));
            // This branch is reached only on screens that are not large, so the first column is
            // always 170 scaled units here.
            layoutBuilder.setColumnWidths(new int[]{
                    ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() ? 170 : 120),
                    ScreenLayout.applyScale(500),
                    ScreenLayout.applyScale(1)
            });
        } else {
            layoutBuilder.setColumnWidths(new int[]{
                    ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() ? 170 : 120),
                    ScreenLayout.applyScale(500),
                    ScreenLayout.applyScale(1)
            });
        }

        final Button editButton = layoutBuilder.addSimpleButton("edit");
        layoutBuilder.setViewSize(editButton,
                ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 110 : 150),
                ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 60 : 80));

        layoutBuilder.addSimpleLabel("Configure Device manually");
        // Before the editor opens, the configured MAC and IP are cleared. A non-empty address
        // after the dialog closes can then only come from what the user entered.
        editButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                ((GatewayDevice) gateway).setConfiguredMac(null);
                ((GatewayDevice) gateway).setConfiguredIp(null);
                // The template is put into create mode before the launcher opens it in the same
                // mode.
                gateway.setEditMode(EditMode.create);
                final Activity activity = IRControlApplication.getCurrentActivity();
                new GatewayEditLauncher() {
                    @Override
                    public void onFinished() {
                        super.onFinished();
                        // If both addresses are still empty the step is left unchanged. Otherwise
                        // the template is shown and the step is marked complete directly, not
                        // through the validator, and selectedGateway keeps its old value.
                        if (StringUtils.isEmpty(((GatewayDevice) gateway).getConfiguredMac()) && StringUtils.isEmpty(((GatewayDevice) gateway).getConfiguredIp())) {
                        } else {
                            setGateway(gateway);
                            setComplete(true);
                        }
                    }
                }.open(activity, gateway, EditMode.create);
            }
        });
        // Moves to a fresh row so any pair button added after this starts below the edit row.
        layoutBuilder.nextRow();

    }

    /**
     * Adds the Hue "pair" button. Its first column resolves to the same widths as in
     * addManualConfigButton: 120 scaled units on large screens and 170 otherwise.
     */
    private void addPairButton() {
        layoutBuilder.setColumnWidths(new int[]{
                ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 120 : 170),
                ScreenLayout.applyScale(500),
                ScreenLayout.applyScale(1)
        });

        // On small landscape screens the button gets 20 scaled units of vertical space. On other
        // screens it is placed two rows further down.
        if (!ScreenLayout.isLargeScreen() && !ScreenLayout.isPortrait()) {
            layoutBuilder.addVerticalSpace(ScreenLayout.applyScale(20));
        } else {
            layoutBuilder.nextRow();
            layoutBuilder.nextRow();
        }

        pairButton = layoutBuilder.addSimpleButton("pair");
        layoutBuilder.setViewSize(pairButton,
                ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 110 : 150),
                ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 60 : 80));
        layoutBuilder.addSimpleLabel("Register Device");
        // Starts disabled. The validator enables it once the selected Hue bridge has a configured
        // IP or MAC.
        pairButton.setEnabled(false);
        pairButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Pairing runs on the thread pool. The dialogs and the layout refresh it triggers
                // are posted to the UI thread.
                if (selectedGateway instanceof HueGateway) {
                    // Pairing runs as a background task named "Philips Hue Pairing", so the click
                    // handler returns at once.
                    ThreadPool.execute(new NoOpTask() {
                        @Override
                        public void run() {
                            try {
                                // The request is sent through the step's template gateway, whose
                                // field is shadowed by this local name. A returned username is
                                // stored on selectedGateway, the object the validator checks.
                                HueGateway gateway = (HueGateway) GatewaySetupWidget.this.gateway;
                                final RegisterUserRequest request = new RegisterUserRequest(gateway);
                                // After this returns, the request carries either a username on
                                // success or an error message.
                                gateway.processOperation(request);

                                // A null username means the bridge was not paired. In that case a
                                // dialog appears only if the request also supplied an error text;
                                // otherwise nothing is shown.
                                final String username = request.getUsername();
                                if (username != null) {
                                    ThreadPool.postToUiThread(new NoOpTask() {
                                        @Override
                                        public void run() {
                                            Activity activity = IRControlApplication.getCurrentActivity();
                                            MessageDialog dialog = new MessageDialog(activity, "Hue Bridge successfully paired", ScreenLayout.applyScale(430), ScreenLayout.applyScale(250));
                                            dialog.show();
                                        }
                                    });
                                    ((HueGateway) selectedGateway).setUsername(username);
                                    // The form refresh is posted to the UI thread after the
                                    // username has been stored on selectedGateway.
                                    ThreadPool.postToUiThread(new NoOpTask() {
                                        @Override
                                        public void run() {
                                            layoutBuilder.refresh();
                                        }
                                    });
                                } else {
                                    final String message = request.getError();
                                    if (message != null) {
                                        ThreadPool.postToUiThread(new NoOpTask() {
                                            @Override
                                            public void run() {
                                                Activity activity = IRControlApplication.getCurrentActivity();
                                                MessageDialog dialog = new MessageDialog(activity, message, ScreenLayout.applyScale(430), ScreenLayout.applyScale(250));
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                            } catch (final Exception ex) {
                                // Any exception from the request ends in a dialog built from its
                                // message, posted to the UI thread. No gateway state is changed.
                                ThreadPool.postToUiThread(new NoOpTask() {
                                    @Override
                                    public void run() {
                                        Activity activity = IRControlApplication.getCurrentActivity();
                                        MessageDialog dialog = new MessageDialog(activity, "Error while paring (" + ex.getMessage() + ")", ScreenLayout.applyScale(430), ScreenLayout.applyScale(250));
                                        dialog.show();
                                    }
                                });
                            }
                        }
                    }, "Philips Hue Pairing");

                }
            }
        });
    }

    /**
     * Builds the candidate list once. IRTrans, Broadlink, iTach, IrDroid USB and IR Blaster
     * gateways are always included; Harmony and Sony IR gateways only when "scan" is "ir". It then
     * sets the starting radio, button and completion state.
     */
    private void setupExistingGateways() {
        if (availableGateways == null) {
            availableGateways = new ArrayList<>();
            for (BaseGateway2 g : DeviceStore.getInstance().getGateways()) {
                if (g instanceof IRTransGateway) {
                    availableGateways.add(g);
                } else if (g instanceof HarmonyGateway && "ir".equals(getConfig().getAttribute("scan"))) {
                    availableGateways.add(g);
                } else if (g instanceof BroadlinkGateway) {
                    availableGateways.add(g);
                } else if (g instanceof ItachGateway) {
                    availableGateways.add(g);
                } else if (g instanceof IrDroidUsbGateway) {
                    availableGateways.add(g);
                } else if (g instanceof SonyIrGateway && "ir".equals(getConfig().getAttribute("scan"))) {
                    availableGateways.add(g);
                } else if (g instanceof IRBlasterGateway) {
                    availableGateways.add(g);
                }
            }
        }

        // preselect the only available gateway
        if (!newMode && availableGateways.size() == 1) {
            // A device is preselected only outside new mode and only when there is exactly one
            // candidate. For example, with a single Broadlink gateway in DeviceStore it is chosen
            // and the step is complete at once.
            selectedGateway = availableGateways.get(0);
        }

        // With a selection: in new mode, New is checked and Select is disabled; otherwise Existing
        // is checked, Search is disabled and the step is complete. Without a selection: an empty
        // list forces new mode, while a non-empty list checks Existing and waits for the user to
        // pick.
        if (selectedGateway != null) {
            if (newMode) {
                selectButton.setEnabled(false);
                newRadio.setChecked(true);
                // With nothing to choose from, the Existing radio cannot be used.
                if (availableGateways.size() == 0) {
                    existingRadio.setEnabled(false);
                }
            } else {
                existingRadio.setChecked(true);
                searchButton.setEnabled(false);
                setComplete(true);
            }

            setGateway(selectedGateway);
        } else {
            if (availableGateways.size() == 0) {
                existingRadio.setEnabled(false);
                selectButton.setEnabled(false);
                newRadio.setChecked(true);
                newMode = true;
            } else {
                existingRadio.setChecked(true);
                searchButton.setEnabled(false);
            }
        }

        // Resets the storage choice to MAC each time this setup runs.
        storeByMac = true;
        // Incomplete when nothing is selected or the id field is empty. In new mode the id must
        // also be unused in DeviceStore. For example, typing the id of a gateway that already
        // exists blocks the step, while in existing mode the chosen gateway's own id is accepted.
        // The result is also pushed to setComplete.
        layoutBuilder.setValidator(new Validator() {
            @Override
            public boolean isValid() {
                boolean isValid = true;
                if (selectedGateway == null || deviceIdField.getText().length() <= 0)
                    isValid = false;
                else {
                    BaseGateway2 gateway = DeviceStore.getInstance().findGateway(deviceIdField.getText().toString());
                    if (newMode && gateway != null)
                        isValid = false;
                    else
                        isValid = true;
                }
                GatewaySetupWidget.this.setComplete(isValid);
                return isValid;
            }
        });
    }

    /**
     * Copies the picked device's MAC and IP into the template, plus its username for Hue, then
     * gives the template an id and shows it. selectedGateway must be a GatewayDevice whenever the
     * template is one, and a HueGateway when the template is one, or the casts fail.
     */
    private void applyGatewaySelection() {
        if (this.gateway instanceof GatewayDevice) {
            ((GatewayDevice) this.gateway).setConfiguredMac(((GatewayDevice) selectedGateway).getConfiguredMac());
            ((GatewayDevice) this.gateway).setConfiguredIp(((GatewayDevice) selectedGateway).getConfiguredIp());
            if (this.gateway instanceof HueGateway) {
                ((HueGateway) this.gateway).setUsername(((HueGateway) selectedGateway).getUsername());
            }
        }
        // DeviceStore derives the id from the selection and the config id.
        this.gateway.setId(DeviceStore.getInstance().generateGatewayId(selectedGateway, getConfig().getAttribute("id")));

        deviceTypeField.setText(this.gateway.getTypeName());
        deviceIdField.setText(this.gateway.getId());
        // Each new selection defaults back to storing by MAC, in both the checkbox and storeByMac.
        macCheckBox.setChecked(true);
        storeByMac = true;
        layoutBuilder.refresh();
    }

    /**
     * A null gateway hides all detail rows. Otherwise, type and id are shown, the id is editable
     * only in new mode, and the MAC option appears only for a GatewayDevice in new mode, with the
     * checkbox restored from storeByMac. The form is refreshed in every case.
     */
    private void setGateway(BaseGateway2 gateway) {
        if (gateway == null) {
            deviceTypeLabel.setVisibility(View.INVISIBLE);
            deviceTypeField.setVisibility(View.INVISIBLE);
            deviceIdLabel.setVisibility(View.INVISIBLE);
            deviceIdField.setVisibility(View.INVISIBLE);
            macCheckBox.setVisibility(View.INVISIBLE);
            macHintLabel.setVisibility(View.INVISIBLE);
        } else {
            deviceTypeLabel.setVisibility(View.VISIBLE);
            deviceTypeField.setVisibility(View.VISIBLE);
            deviceIdLabel.setVisibility(View.VISIBLE);
            deviceIdField.setVisibility(View.VISIBLE);

            deviceTypeField.setText(gateway.getTypeName());
            deviceIdField.setText(gateway.getId());
            if (newMode) {
                layoutBuilder.applyInputType(deviceIdField, FormBuilder.InputKind.id);
            } else {
                layoutBuilder.applyInputType(deviceIdField, FormBuilder.InputKind.noteditable);
            }

            if (gateway instanceof GatewayDevice && newMode) {
                macCheckBox.setVisibility(View.VISIBLE);
                macHintLabel.setVisibility(View.VISIBLE);
                macCheckBox.setChecked(storeByMac);
            } else {
                macCheckBox.setVisibility(View.INVISIBLE);
                macHintLabel.setVisibility(View.INVISIBLE);
            }
        }
        layoutBuilder.refresh();
    }

    /**
     * Adds each archived BluesoundDevice id that the system does not already hold, so duplicates
     * are skipped. A refresh is requested once for every device added.
     */
    private void addArchivedDevices(BluesoundSystem system) {
        for (BaseGateway2 gateway : ArchiveManager.getInstance().getGateways()) {
            if (gateway instanceof BluesoundDevice) {
                if (!system.hasDevice(gateway.getId())) {
                    system.addDevice(gateway.getId());
                    system.requestRefresh();
                }
            }
        }
    }

    /**
     * buildLayout returns the height of the shared step header. The form starts below it, 20
     * scaled units from the left.
     */
    @Override
    public void attachContent(RelativeLayout parent) {
        final int commonHeight = buildLayout();

        layoutBuilder = new FormBuilder(parent, 3);
        layoutBuilder.setDarkTheme();

        layoutBuilder.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));

        layoutBuilder.setCurrentY(commonHeight);
        layoutBuilder.setMarginLeft(ScreenLayout.applyScale(20));

        // Builds the radio form first, because setupExistingGateways uses the radios, buttons and
        // fields that addNewGatewayControls creates.
        if ("ir".equals(getConfig().getAttribute("scan")) || "irc".equals(getConfig().getAttribute("scan"))) {
            addNewGatewayControls();
            setupExistingGateways();
        } else {
            // Default single wide column. It is kept for modes or templates that get no device
            // form.
            layoutBuilder.setColumnWidths(new int[]{
                    ScreenLayout.applyScale(600),
                    ScreenLayout.applyScale(1),
                    ScreenLayout.applyScale(1)});
            // The device form is built only when a template exists and the mode is "new" or
            // "manual". Other modes show no input controls, but the validator below is still
            // installed.
            if (gateway != null && ("new".equals(getConfig().getMode()) || "manual".equals(getConfig().getMode()))) {
                if (gateway instanceof GatewayDevice)  {
                    if (ScreenLayout.isLargeScreen()) {
                        layoutBuilder.setColumnWidths(new int[]{
                                ScreenLayout.applyScale(140),
                                ScreenLayout.applyScale(240),
                                ScreenLayout.applyScale(90)});
                    } else {
                        layoutBuilder.setColumnWidths(new int[]{
                                ScreenLayout.applyScale(180),
                                ScreenLayout.applyScale(!ScreenLayout.isPortrait() ? 340 : 280),
                                ScreenLayout.applyScale(110)});
                    }

                    // Row one holds the type with the Search button; row two holds the editable
                    // id.
                    layoutBuilder.nextRow();
                    deviceTypeLabel = layoutBuilder.addSimpleLabel("Device Type");
                    deviceTypeField = layoutBuilder.addEditText(FormBuilder.InputKind.noteditable);
                    searchButton = layoutBuilder.addSimpleButton("Search");
                    layoutBuilder.setViewSize(searchButton,
                            ScreenLayout.applyScale(!ScreenLayout.isLargeScreen() ? 150 : 110),
                            ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 60 : 80));
                    layoutBuilder.nextRow();
                    deviceIdLabel = layoutBuilder.addSimpleLabel("Device ID");
                    deviceIdField = layoutBuilder.addEditText(FormBuilder.InputKind.id);
                    layoutBuilder.nextRow();

                    // With "ipid", save() copies the addresses from that other archived gateway.
                    // Search is then hidden, and no MAC checkbox or Search handler is created.
                    if (getConfig().getAttribute("ipid") != null) {
                        searchButton.setVisibility(View.INVISIBLE);
                    } else {
                        if (ScreenLayout.isLargeScreen()) {
                            layoutBuilder.setColumnWidths(new int[]{
                                    ScreenLayout.applyScale(50),//checkbox
                                    ScreenLayout.applyScale(400),//label
                                    ScreenLayout.applyScale(10)});
                        } else {
                            layoutBuilder.setColumnWidths(new int[]{
                                    ScreenLayout.applyScale(60),//checkbox
                                    ScreenLayout.applyScale(600),//label
                                    ScreenLayout.applyScale(10)});
                        }

                        macCheckBox = layoutBuilder.addCheckBoxInline();
                        macHintLabel = layoutBuilder.addSimpleLabel("Store with Mac Address (recommended)");
                        // A gateway that does not store a MAC but can sync is described as being
                        // stored by uuid instead.
                        if (!((GatewayDevice) gateway).storesMac() && ((GatewayDevice) gateway).canSync()) {
                            macHintLabel.setText("Store with uuid (recommended)");
                        }
                        macCheckBox.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View view) {
                                storeByMac = macCheckBox.isChecked();
                            }
                        });
                        layoutBuilder.nextRow();
                        layoutBuilder.addVerticalSpace(ScreenLayout.applyScale(10));

                        // Opens a discovery wizard. Its OK handler puts the found device into
                        // selectedGateway and applies it to the template through
                        // applyGatewaySelection.
                        searchButton.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View view) {
                                final Activity activity = IRControlApplication.getCurrentActivity();

                                if ("ir".equals(getConfig().getAttribute("scan")) || "irc".equals(getConfig().getAttribute("scan"))) {
                                    final GatewayWizard wizard = new GatewayWizard(activity, "Select your IR Transmitter") {
                                        @Override
                                        public void onOkClicked() {
                                            super.onOkClicked();
                                            selectedGateway = getSelectedGateway();
                                            applyGatewaySelection();
                                        }
                                    };

                                    if ("ir".equals(getConfig().getAttribute("scan"))) {
                                        wizard.enableBroadcastOnly();
                                    }
                                    if ("irc".equals(getConfig().getAttribute("scan"))) {
                                        wizard.enableIrOnly();
                                    }
                                } else {
                                    // The "scan" attribute here names an archived gateway whose
                                    // class steers the wizard. If no gateway has that id, the
                                    // template itself is used.
                                    BaseGateway2 gateway = ArchiveManager.getInstance().findGateway(getConfig().getAttribute("scan"));
                                    if (gateway == null) {
                                        gateway = GatewaySetupWidget.this.gateway;
                                    }


                                    final GatewayWizard wizard = new GatewayWizard(activity, "Select your Device") {
                                        @Override
                                        public void onOkClicked() {
                                            super.onOkClicked();
                                            selectedGateway = getSelectedGateway();
                                            applyGatewaySelection();
                                        }
                                    };
                                    wizard.enableForceAdd();

                                    // The wizard is given the runtime class of the chosen gateway,
                                    // and the class name is logged.
                                    wizard.setGatewayType(gateway.getClass());
                                    Log.log("Broadcast Scan Gateway Type: " + gateway.getClass().getName(), LogCategory.WIDGET);
                                }
                            }
                        });
                    }
                    // Every GatewayDevice form gets the manual edit row. The pair row is added
                    // after it, so it sits below.
                    addManualConfigButton();
                    if (gateway instanceof HueGateway) {
                        addPairButton();
                    }

                }
            }
            // Manual mode hides Search, which only a GatewayDevice has; the step is then
            // completed through the manual configuration dialog.
            if (gateway instanceof GatewayDevice && "manual".equals(getConfig().getMode())) {
                searchButton.setVisibility(View.INVISIBLE);
                macHintLabel.setVisibility(View.INVISIBLE);
                macHintLabel.setVisibility(View.INVISIBLE);
            }
            // Like the IR validator, but an id found in SetupDataManager always fails, whatever
            // the mode. For Hue it also switches the pair button and returns false without calling
            // setComplete while the username is empty. For example, a bridge with an IP but no
            // username enables Pair and stays invalid.
            layoutBuilder.setValidator(new Validator() {
                @Override
                public boolean isValid() {
                    boolean isValid = true;
                    if (selectedGateway == null || deviceIdField.getText().length() <= 0) {
                        isValid = false;
                    } else {
                        BaseGateway2 gateway = SetupDataManager.getInstance().findGateway(deviceIdField.getText().toString());
                        if (gateway != null) {
                            isValid = false;
                        } else {
                            isValid = true;
                            if (selectedGateway instanceof HueGateway) {
                                if (pairButton != null) {
                                    if (StringUtils.isEmpty(((HueGateway) selectedGateway).getConfiguredIp()) && StringUtils.isEmpty(((HueGateway) selectedGateway).getConfiguredMac())) {
                                        pairButton.setEnabled(false);
                                    } else {
                                        pairButton.setEnabled(true);
                                    }
                                }
                                // an unpaired bridge is not valid, the completion state stays as it is
                                if (StringUtils.isEmpty(((HueGateway) selectedGateway).getUsername())) {
                                    return false;
                                }
                            }
                        }
                    }
                    GatewaySetupWidget.this.setComplete(isValid);
                    return isValid;
                }
            });

            // Applies the rows and visibility changes above to the screen.
            layoutBuilder.refresh();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    /**
     * For config type "IR", selectedGateway is archived under the config id, then its id is set
     * back to the field text. The swap happens only around addGateway, so selectedGateway must be
     * set by the time the step hides.
     */
    @Override
    public void onHide() {
        super.onHide();

        if ("IR".equals(getConfig().getType())) {
            selectedGateway.setId(getConfig().getAttribute("id"));
            ArchiveManager.getInstance().addGateway(selectedGateway);
            selectedGateway.setId(deviceIdField.getText().toString());
        }
    }

    @Override
    public void save() {
        // The field is null when no device form was built, and then the template keeps its id
        // here.
        if (deviceIdField != null) {
            gateway.setId(deviceIdField.getText().toString());
        }

        // The addresses are taken from the archived gateway named by "ipid". Both it and the
        // template must be GatewayDevice instances.
        if (getConfig().getAttribute("ipid") != null) {
            BaseGateway2 ipGateway = ArchiveManager.getInstance().findGateway(getConfig().getAttribute("ipid"));
            ((GatewayDevice) gateway).setConfiguredIp(((GatewayDevice) ipGateway).getConfiguredIp());
            ((GatewayDevice) gateway).setConfiguredMac(((GatewayDevice) ipGateway).getConfiguredMac());
        }

        // For config type "IR", the picked device replaces the template. In both branches it is
        // archived under the config id and then carries the id from the field.
        if ("IR".equals(getConfig().getType())) {
            this.gateway = selectedGateway;
            gateway.setId(DeviceStore.getInstance().generateGatewayId(gateway, getConfig().getAttribute("id")));

            // A newly discovered device also has a refresh requested and is registered with
            // SetupDataManager. An existing one is only archived.
            if (newMode) {
                gateway.setId(getConfig().getAttribute("id"));
                ArchiveManager.getInstance().addGateway(gateway);
                gateway.setId(deviceIdField.getText().toString());
                gateway.requestRefresh();
                SetupDataManager.getInstance().addGateway(gateway);
            } else {
                gateway.setId(getConfig().getAttribute("id"));
                ArchiveManager.getInstance().addGateway(gateway);
                gateway.setId(deviceIdField.getText().toString());
            }
        } else {
            // The id comes from the field when a form was built, or is generated otherwise. A Hue
            // username is copied only when non-empty, so an unpaired selection never clears one
            // the template already has.
            if ("new".equals(getConfig().getMode()) || "manual".equals(getConfig().getMode())) {
                if (deviceIdField != null) {
                    gateway.setId(deviceIdField.getText().toString());
                } else {
                    gateway.setId(DeviceStore.getInstance().generateGatewayId(gateway, getConfig().getAttribute("id")));
                }

                if (this.gateway instanceof HueGateway) {
                    if (selectedGateway instanceof HueGateway) {
                        if (!StringUtils.isEmpty(((HueGateway) selectedGateway).getUsername())) {
                            ((HueGateway) gateway).setUsername(((HueGateway) selectedGateway).getUsername());
                        }
                    }
                }
                gateway.requestRefresh();
                SetupDataManager.getInstance().addGateway(gateway);
            } else if ("keep".equals(getConfig().getMode())) {
                // look for an already configured gateway of the same type and address
                BaseGateway2 match = null;
                // The first match wins. Two GatewayDevice instances match on equal type id plus an
                // equal non-null IP or MAC; any other pairing matches on type id alone. For
                // example, a template with the same MAC and type as a configured Hue bridge reuses
                // that bridge.
                for (BaseGateway2 check : SetupDataManager.getInstance().getGateways()) {
                    if (gateway instanceof GatewayDevice && check instanceof GatewayDevice) {

                        if ((((GatewayDevice) check).getConfiguredIp() != null &&
                                ((GatewayDevice) check).getConfiguredIp().equals(
                                        ((GatewayDevice) gateway).getConfiguredIp()) &&
                                gateway.getTypeId().equals(check.getTypeId()))
                                ||
                                (((GatewayDevice) check).getConfiguredMac() != null &&
                                        ((GatewayDevice) check).getConfiguredMac().equals(
                                                ((GatewayDevice) gateway).getConfiguredMac()) &&
                                        gateway.getTypeId().equals(check.getTypeId()))) {
                            match = check;
                            break;
                        }
                    } else if (gateway.getTypeId().equals(check.getTypeId())) {
                        match = check;
                        break;
                    }
                }

                // On a match, the template takes the existing id and nothing new is registered. A
                // Bluesound system instead merges the archived devices into the matched system.
                if (match != null) {
                    gateway.setId(match.getId());

                    if (gateway instanceof BluesoundSystem) {
                        addArchivedDevices((BluesoundSystem) match);
                        gateway.setId(match.getId());
                    }
                } else {
                    // With no match, the template is registered as a new gateway. A Bluesound
                    // system first drops its gateways, then is filled from the archive.
                    gateway.requestRefresh();
                    SetupDataManager.getInstance().addGateway(gateway);
                    if (gateway instanceof BluesoundSystem) {
                        ((BluesoundSystem) gateway).clearGateways();
                        addArchivedDevices((BluesoundSystem) gateway);
                    }

                }
            } else if ("manual".equals(getConfig().getType())) {
            }
        }

        // Only a gateway with a pending refresh gets one address blanked according to storeByMac,
        // skipped when "ipid" is set, and adds one to the pending count in SetupDataManager.
        if (gateway.isRefreshPending()) {
            if (gateway instanceof GatewayDevice && getConfig().getAttribute("ipid") == null) {
                if (storeByMac) {
                    ((GatewayDevice) gateway).setConfiguredIp("");
                } else {
                    ((GatewayDevice) gateway).setConfiguredMac("");
                }
            }

            SetupDataManager.getInstance().addPendingFlag(1);
        }

        // report added device to ccc
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                // The report runs on the thread pool under the name "CCC Gateway Update" and is
                // reached on every path through save().
                CccReporter.reportDevice(gateway);
            }
        }, "CCC Gateway Update");
    }

    /**
     * Builds the Existing/New rows, the hidden detail rows and the status label on a four-column
     * grid. It creates every view that setupExistingGateways, setGateway and the radio handlers
     * use, so it must run before them.
     */
    public void addNewGatewayControls() {
        layoutBuilder.nextRow();

        if (ScreenLayout.isLargeScreen()) {
            layoutBuilder.setColumnWidths(new int[]{
                    ScreenLayout.applyScale(50),
                    ScreenLayout.applyScale(100),
                    ScreenLayout.applyScale(120),
                    ScreenLayout.applyScale(50)});
        } else {
            layoutBuilder.setColumnWidths(new int[]{
                    ScreenLayout.applyScale(70),
                    ScreenLayout.applyScale(140),
                    ScreenLayout.applyScale(160),
                    ScreenLayout.applyScale(75)});
        }

        // Sizes are in unscaled units and are passed through applyScale when applied.
        int smallHeight = ScreenLayout.isLargeScreen() ? 60 : 90;
        int buttonWidth = ScreenLayout.isLargeScreen() ? 100 : 160;
        existingRadio = layoutBuilder.addRadioInline();
        layoutBuilder.addSimpleLabel("Existing");
        selectButton = layoutBuilder.addSimpleButton("Select");
        layoutBuilder.setViewSize(selectButton, ScreenLayout.applyScale(buttonWidth), ScreenLayout.applyScale(smallHeight));
        layoutBuilder.nextRow();
        layoutBuilder.addVerticalSpace(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20 : 40));

        newRadio = layoutBuilder.addRadioInline();
        layoutBuilder.addSimpleLabel("New");
        searchButton = layoutBuilder.addSimpleButton("Search");
        layoutBuilder.setViewSize(searchButton, ScreenLayout.applyScale(buttonWidth), ScreenLayout.applyScale(smallHeight));
        layoutBuilder.nextRow();

        // Switches to existing mode and hides the details. selectedGateway keeps its value, so the
        // validator can still accept an earlier pick.
        existingRadio.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                newRadio.setChecked(false);
                selectButton.setEnabled(true);
                searchButton.setEnabled(false);
                newMode = false;
                setGateway(null);
            }
        });

        selectButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Ignored unless Existing is checked.
                if (!existingRadio.isChecked()) return;

                Activity activity = IRControlApplication.getCurrentActivity();

                SensorPickerDialog items = new SensorPickerDialog(activity, "Select Device") {
                    @Override
                    public void onOkClicked() {
                        super.onOkClicked();
                        selectedGateway = getSelectedValue();
                        setGateway(selectedGateway);
                    }
                };
                // The dialog lists the filtered candidates. Choosing one shows it through
                // setGateway.
                items.addItems(availableGateways.toArray(new BaseGateway2[availableGateways.size()]));
                items.show();
            }
        });

        newRadio.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Only a click that leaves New checked switches modes.
                if (!newRadio.isChecked()) return;

                existingRadio.setChecked(false);
                selectButton.setEnabled(false);
                searchButton.setEnabled(true);
                statusLabel.setText("");
                statusLabel.setText("");

                // New mode makes the id editable once a device is found. The display stays empty
                // until the Search wizard returns.
                newMode = true;
                setGateway(null);
            }
        });

        searchButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Activity activity = IRControlApplication.getCurrentActivity();
                // On OK, DeviceStore suggests an id that is assigned to the discovered device
                // before it is shown, so the id field starts with that suggestion.
                final GatewayWizard wizard = new GatewayWizard(activity, "Select your IR Transmitter") {
                    @Override
                    public void onOkClicked() {
                        super.onOkClicked();
                        selectedGateway = getSelectedGateway();
                        String id = DeviceStore.getInstance().suggestGatewayId(selectedGateway);
                        selectedGateway.setId(id);
                        setGateway(selectedGateway);
                    }
                };

                // This form is built only for "scan" values "ir" and "irc", which limit the wizard
                // to broadcast or to IR discovery respectively.
                if ("ir".equals(getConfig().getAttribute("scan"))) {
                    wizard.enableBroadcastOnly();
                }
                if ("irc".equals(getConfig().getAttribute("scan"))) {
                    wizard.enableIrOnly();
                }
            }
        });

        if (ScreenLayout.isLargeScreen()) {
            layoutBuilder.setColumnWidths(new int[]{
                    ScreenLayout.applyScale(180),
                    ScreenLayout.applyScale(280),
                    ScreenLayout.applyScale(10),
                    ScreenLayout.applyScale(70)
            });
        } else {
            layoutBuilder.setColumnWidths(new int[]{
                    ScreenLayout.applyScale(240),
                    ScreenLayout.applyScale(ScreenLayout.isPortrait() ? 320 : 380),
                    ScreenLayout.applyScale(10),
                    ScreenLayout.applyScale(70)
            });
        }


        // On small landscape screens the detail rows move to a right-hand column at 560 scaled
        // units across and 130 down, beside the radio rows.
        if (!ScreenLayout.isPortrait() && !ScreenLayout.isLargeScreen()) {
            layoutBuilder.setMarginLeft(ScreenLayout.applyScale(560));
            layoutBuilder.setCurrentY(ScreenLayout.applyScale(130));
        }
        layoutBuilder.nextRow();

        deviceTypeLabel = layoutBuilder.addSimpleLabel("Device Type");
        deviceTypeField = layoutBuilder.addEditText(FormBuilder.InputKind.noteditable);
        layoutBuilder.nextRow();

        deviceIdLabel = layoutBuilder.addSimpleLabel("Device ID");
        deviceIdField = layoutBuilder.addEditText(FormBuilder.InputKind.id);
        layoutBuilder.nextRow();

        if (ScreenLayout.isLargeScreen()) {
            layoutBuilder.setColumnWidths(new int[]{
                    ScreenLayout.applyScale(50),
                    ScreenLayout.applyScale(400),
                    ScreenLayout.applyScale(10),
                    ScreenLayout.applyScale(50)
            });
        } else {
            layoutBuilder.setColumnWidths(new int[]{
                    ScreenLayout.applyScale(60),
                    ScreenLayout.applyScale(600),
                    ScreenLayout.applyScale(10),
                    ScreenLayout.applyScale(50)
            });

        }

        macCheckBox = layoutBuilder.addCheckBoxInline();
        macHintLabel = layoutBuilder.addSimpleLabel("Store with Mac Address (recommended)");
        macCheckBox.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                storeByMac = macCheckBox.isChecked();
            }
        });
        layoutBuilder.nextRow();
        layoutBuilder.addVerticalSpace(ScreenLayout.applyScale(10));
        layoutBuilder.nextRow();
        layoutBuilder.addVerticalSpace(ScreenLayout.applyScale(10));

        layoutBuilder.setColumnWidths(new int[]{
                ScreenLayout.applyScale(550),
                ScreenLayout.applyScale(1),
                ScreenLayout.applyScale(1),
                ScreenLayout.applyScale(1)
        });
        // A two-line status text, emptied whenever New is chosen.
        statusLabel = layoutBuilder.addSimpleLabel("");
        statusLabel.setLines(2);

        // The details stay hidden until setGateway receives a gateway.
        deviceTypeLabel.setVisibility(View.INVISIBLE);
        deviceTypeField.setVisibility(View.INVISIBLE);
        deviceIdLabel.setVisibility(View.INVISIBLE);
        deviceIdField.setVisibility(View.INVISIBLE);
        macCheckBox.setVisibility(View.INVISIBLE);
        macHintLabel.setVisibility(View.INVISIBLE);

        onShow();
    }

}
