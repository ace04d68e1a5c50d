/*
 * Edits an iTach gateway: it adds a read-only type field, a connector-mode combo box and two relay
 * combo boxes to the base gateway form, plus a "Send Test" button. reset loads a gateway into the
 * mode and relay fields through setModeAndRelays, then detectMode applies the settings of a stored
 * gateway with the same IP or MAC. Failing that, detectMode queries the device on a background
 * thread and posts the answer back. isValid enables and clears controls to match the chosen mode,
 * and commit writes the mode, and for relay/sensor mode the relay pair, back to the gateway.
 * attach must run before reset, because the combo boxes are created in attach.
 */
package ch.cec.ircontrol.itach;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.GatewayEditor;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.command.IrTestDialog;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

public class GatewayRelayPage extends GatewayEditor implements ButtonBuilderAware {
    private EditText typeField;

    private ItachGateway gateway;

    private ComboBox modeSpinner;

    private Button sendTestButton;

    private ComboBox relay1Spinner;
    private ComboBox relay2Spinner;

    /**
     * Takes the first non-null link type given to setModeAndRelays; after that it is re-read from
     * the mode combo box.
     */
    private ConnectorType mode;

    /**
     * The relay 1 and relay 2 types below are only filled while they are still null, so they keep
     * the first values loaded.
     */
    private RelayMode relay1Type;

    private RelayMode relay2Type;

    /**
     * Stops refreshRelayInputs from running again inside itself while it changes combo box inputs
     * and selections.
     */
    private boolean refreshing = false;

    public GatewayRelayPage(ItachGateway gateway) {
        super(gateway);
        this.gateway = gateway;
    }

    /**
     * On the first call, while mode is null, it stores the arguments and rebuilds the combo boxes;
     * later calls ignore the arguments and take the mode from the combo box. In relay/sensor mode,
     * DPDT selected on relay 1 disables relay 2 and clears it, and empty enabled relay boxes fall
     * back to DISABLED. If t is null, mode stays null and the next call takes the first branch
     * again.
     */
    private void setModeAndRelays(ConnectorType t, RelayMode rm1,
            RelayMode rm2) {
        
        if (mode == null) {
            if (mode == null) {
                mode = t;
            }
            if (relay1Type == null) {
                relay1Type = rm1;
            }
            if (relay2Type == null) {
                relay2Type = rm2;
            }
            refreshRelayInputs();
        } else {
            mode = (ConnectorType) modeSpinner.getSelectedItem();
        }
        if (ConnectorType.RELAYSENSOR.equals(mode)) {
            if (RelayMode.DPDT.equals(relay1Spinner.getSelectedItem())) {
                if (relay2Spinner.isEnabled()) {
                    relay2Spinner.setEnabled(false);
                    relay2Spinner.setSelectedItem(null);
                }
            } else if (!RelayMode.DPDT.equals(relay1Type)) {
                if (!relay2Spinner.isEnabled()) {
                    relay2Spinner.setEnabled(true);
                    relay2Spinner.setSelectedItem(RelayMode.DISABLED);
                }
            }
            if (relay1Spinner.getSelectedItem() == null && relay1Spinner.isEnabled()) {
                relay1Spinner.setSelectedItem(RelayMode.DISABLED);
            }
            if (relay2Spinner.getSelectedItem() == null && relay2Spinner.isEnabled()) {
                relay2Spinner.setSelectedItem(RelayMode.DISABLED);
            }

        }

    }

    /**
     * Builds an unsaved ItachGateway from whatever IP and MAC text is present, or returns null
     * when both fields are empty; it is used only for matching and querying.
     */
    private ItachGateway createProbeGateway() {
        if (this.getIpField().getText().length() > 0 || this.getMacField().getText().length() > 0) {
            ItachGateway ng = new ItachGateway();
            if (this.getIpField().getText().length() > 0) {
                ng.setIp(this.getIpField().getText().toString());
            }
            if (this.getMacField().getText().length() > 0) {
                ng.setConfiguredMac(this.getMacField().getText().toString());
            }
            return ng;
        }
        return null;
    }

    private void detectMode() {

        // Same test as in createProbeGateway, so probe is not null past this point.
        if (this.getIpField().getText().length() > 0 || this.getMacField().getText().length() > 0) {
            final ItachGateway probe = createProbeGateway();
            BaseGateway2[] itachs = DeviceStore.getInstance().getGatewaysOfType(ItachGateway.class);
            for (BaseGateway2 g : itachs) {
                // The first stored gateway that matches the probe ends the search: its link type,
                // if set, is applied and the method returns; otherwise the device is queried as if
                // nothing matched.
                if (probe.sameGateway(g)) {
                    ItachGateway known = (ItachGateway) g;
                    if (known.getLinkType() != null) {
                        setModeAndRelays(known.getLinkType(), known.getRelay1Type(), known.getRelay2Type());
                        return;
                    }
                    break;
                }
            }

            // mode not known yet: query the device in the background
            if (modeSpinner.getSelectedItem() == null) {
                // Runs only when no mode is selected yet, and the three blocking requests run on a
                // pool thread rather than on the caller's thread.
                ThreadPool.execute(new NoOpTask() {

                    @Override
                    public void run() {
                        // When the probe has no IP, for example because only a MAC was entered,
                        // nothing is queried.
                        if (probe != null && probe.getIp() !=null) {

                            // The requests are sent one after another, and each result is read
                            // from its command object after sendRequest returns.
                            final GetIrCommand cmmd = new GetIrCommand(1, 1);
                            probe.sendRequest(cmmd);
                            final ConnectorType linkType = cmmd.getIrMode();

                            final GetRelayCommand cmmd1 = new GetRelayCommand(1, 1);
                            probe.sendRequest(cmmd1);
                            final RelayMode relay1 = cmmd1.getRelayType();

                            // The second relay is read with the arguments 1, 3.
                            final GetRelayCommand cmmd2 = new GetRelayCommand(1, 3);
                            probe.sendRequest(cmmd2);
                            final RelayMode relay2 = cmmd2.getRelayType();

                            // Relay results are applied only together with a detected link type;
                            // without one, all three answers are dropped.
                            if (linkType != null) {
                                // setModeAndRelays changes widgets, so it is handed back through
                                // ThreadPool.post instead of being called on this worker thread.
                                ThreadPool.post(new NoOpTask() {

                                    @Override
                                    public void run() {
                                        setModeAndRelays(linkType, relay1, relay2);
                                    }
                                });
                            }
                        }
                    }
                }, "Itach Mode Detector");
            }
        }
    }

    /**
     * Selects the current mode, and in relay/sensor mode narrows each relay box to DISABLED plus
     * the loaded type. For example, relay1Type DPDT gives the choices {DISABLED, DPDT} with DPDT
     * selected. A null or DISABLED type offers every RelayMode on relay 1 and only selectableModes
     * on relay 2.
     */
    private void refreshRelayInputs() {
        if(refreshing) {
            return;
        }
        refreshing = true;
        modeSpinner.setSelectedItem(mode);
        if (ConnectorType.RELAYSENSOR.equals(mode)) {

            if (RelayMode.DISABLED.equals(relay1Type) || relay1Type == null) {
                relay1Spinner.setInput(RelayMode.values());
            } else {
                relay1Spinner.setInput(new RelayMode[] { RelayMode.DISABLED,
                        relay1Type });
            }
            relay1Spinner.setSelectedItem(relay1Type);

            if (RelayMode.DISABLED.equals(relay2Type) || relay2Type == null) {
                relay2Spinner.setInput(RelayMode.selectableModes());
            } else {
                relay2Spinner.setInput(new RelayMode[] { RelayMode.DISABLED,
                        relay2Type });
            }
            relay2Spinner.setSelectedItem(relay2Type);

        }
        refreshing = false;
    }

    @Override
    public void attach(FormBuilder contentView) {
        super.attach(contentView);

        // The type field is created only in edit mode, so typeField stays null otherwise, and
        // reset checks for that.
        if (EditMode.edit.equals(editState)) {
            contentView.addSimpleLabel("Type");
            typeField = contentView.addEditText(FormBuilder.InputKind.text);
            typeField.setEnabled(false);
            contentView.nextRow();
        }

        contentView.addSimpleLabel("Mode");
        modeSpinner = contentView.addComboBoxInline();
        modeSpinner.setInput(ConnectorType.values());
        contentView.nextRow();

        // Splits the second column into two halves less one gap so that both relay boxes fit in
        // one row: fw0 {200, 410} with a gap of 10 gives {200, 200, 200}. The original widths are
        // restored after the row.
        int[] fw0 = contentView.getColumnWidths();
        int[] fw1 = { fw0[0], (fw0[1] - contentView.getVerticalGap()) / 2,
                (fw0[1] - contentView.getVerticalGap()) / 2 };
        contentView.setColumnWidths(fw1);

        contentView.addSimpleLabel("Relay configuration");
        relay1Spinner = contentView.addComboBoxInline();
        relay1Spinner.setInput(RelayMode.values());
        relay2Spinner = contentView.addComboBoxInline();
        relay2Spinner.setInput(RelayMode.selectableModes());

        contentView.nextRow();
        contentView.setColumnWidths(fw0);
        contentView.nextRow();
        contentView.addSimpleLabel("");
        // The port field is set to 4998 on every attach, before reset runs.
        getPortField().setText(Integer.toString(4998));
    }

    @Override
    public void setButtonBuilder(ButtonBuilder bb) {
        sendTestButton = bb.addButton("Send Test", R.drawable.send, ScreenLayout.applyScale(200));
        sendTestButton.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // The test gateway is built from the current form text rather than from the edited
                // gateway, so values not yet committed can be tried.
                ItachGateway gw = new ItachGateway();
                gw.setId("ITachTest");
                String ip;
                // A MAC takes precedence over the IP field; its IP is resolved by a synchronous
                // lookup inside the click handler.
                if (GatewayRelayPage.this.getMacField().getText().length() > 0) {
                    gw.setConfiguredMac(GatewayRelayPage.this.getMacField().getText().toString());
                    ip = NetworkManager.getInstance().lookupIpSync(
                            GatewayRelayPage.this.getMacField().getText().toString());
                    gw.setIp(ip);
                } else if (GatewayRelayPage.this.getIpField().getText().length() > 0) {
                    ip = GatewayRelayPage.this.getIpField().getText().toString();
                    gw.setIp(ip);
                }

                // parseInt throws NumberFormatException when the port text is empty or not a
                // number.
                gw.setPort(Integer.parseInt(GatewayRelayPage.this.getPortField().getText()
                        .toString()));

                gw.getIp();

                Activity currentActivity = IRControlApplication.getCurrentActivity();

                IrTestDialog dlg = new IrTestDialog(currentActivity);
                dlg.setTitle("Global Cach\u00e9 iTach Test");
                dlg.setGateway(gw);
                dlg.show();

            }

        });

    }

    /**
     * Adjusts the controls as a side effect, while the result comes only from the base class.
     * SERIAL disables testing and clears both relays, IR variants allow testing and clear both
     * relays, and every other mode enables relay 1. In those other modes, DPDT on relay 1 forces
     * relay 2 to DISABLED and disables it.
     */
    @Override
    public boolean isValid() {
        ConnectorType n = (ConnectorType) modeSpinner.getSelectedItem();
        if (n != null) {
            switch (n) {
                case SERIAL:
                    sendTestButton.setEnabled(false);
                    relay1Spinner.setEnabled(false);
                    relay2Spinner.setEnabled(false);
                    if (relay1Spinner.getSelectedItem() != null) {
                        relay1Spinner.setSelectedItem(null);
                    }
                    if (relay2Spinner.getSelectedItem() != null) {
                        relay2Spinner.setSelectedItem(null);
                    }
                    break;
                case IR:
                case IR_BLASTER:
                case IRTRIPORT_BLASTER:
                case IRTRIPORT:
                    sendTestButton.setEnabled(true);
                    relay1Spinner.setEnabled(false);
                    relay2Spinner.setEnabled(false);
                    if (relay1Spinner.getSelectedItem() != null) {
                        relay1Spinner.setSelectedItem(null);
                    }
                    if (relay2Spinner.getSelectedItem() != null) {
                        relay2Spinner.setSelectedItem(null);
                    }
                    break;
                default:
                    sendTestButton.setEnabled(false);
                    relay1Spinner.setEnabled(true);
                    if (RelayMode.DPDT.equals(relay1Spinner.getSelectedItem())) {
                        relay2Spinner.setEnabled(false);
                        if (!RelayMode.DISABLED.equals(relay2Spinner.getSelectedItem())) {
                            relay2Spinner.setSelectedItem(RelayMode.DISABLED);
                        }
                    } else {
                        relay2Spinner.setEnabled(true);
                        // When relay 2 is enabled and has no choice, it falls back to
                        // DISABLED.
                        if (relay2Spinner.getSelectedItem() == null) {
                            if (relay2Spinner.isEnabled()) {
                                relay2Spinner.setSelectedItem(RelayMode.DISABLED);
                            }
                        }
                    }
                    break;
            }

        }
        return super.isValid();
    }

    @Override
    public void reset() {
        super.reset();

        // Prefers the stored copy with the same id and falls back to the gateway passed to the
        // constructor; the warning check below still uses the constructor's gateway.
        ItachGateway gw = DeviceStore.getInstance().getGateway(gateway.getId(), ItachGateway.class);
        if (gw == null) {
            gw = gateway;
        }

        if (typeField != null) {
            typeField.setText(gw.getSummary());
        }
        setModeAndRelays(gw.getLinkType(), gw.getRelay1Type(),
                gw.getRelay2Type());

        if (gateway.hasWarning()) {
            showWarning(gateway.getDescription());
        }

        // Runs after setModeAndRelays has selected any loaded mode, so the device is queried only
        // when the mode is still empty.
        detectMode();
    }

    @Override
    public void commit() {
        super.commit();

        // The link type is written only when a mode is selected. The relay pair is written only in
        // relay/sensor mode, exactly as selected, which can include null.
        if ((ConnectorType) modeSpinner.getSelectedItem() != null) {
            gateway
                    .setLinkType((ConnectorType) modeSpinner.getSelectedItem());
        }
        if (ConnectorType.RELAYSENSOR
                .equals(modeSpinner.getSelectedItem())) {
            gateway.setRelayConfig((RelayMode) relay1Spinner
                    .getSelectedItem(), (RelayMode) relay2Spinner
                    .getSelectedItem());
        }

    }
}
