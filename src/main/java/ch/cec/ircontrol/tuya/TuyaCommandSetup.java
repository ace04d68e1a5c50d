/*
 * Learns an infrared code through the Tuya device behind the command's gateway, and edits a
 * TuyaCommand. startLearning sends a study data point and listens for data point updates.
 * onDpUpdate takes the learned code from data point 2, stops learning and enables analysis.
 * commit() writes that code into the edited command, while getCommand() builds a new command from
 * the form fields.
 */
package ch.cec.ircontrol.tuya;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.JsonReader;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.command.LearnPage;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.signal.IrProtocolMatcher;
import ch.cec.ircontrol.util.StringUtils;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDevice;

import java.io.StringReader;

/**
 * Setup page for a tuya generic infrared code
 */
public class TuyaCommandSetup extends LearnPage implements IDevListener {

    /**
     * True between startLearning and stopLearning, so calling startLearning a second time stops
     * learning instead.
     */
    private boolean studying;
    private FormBuilder formBuilder;
    private ITuyaDevice device;
    /**
     * Code loaded by reset() or received by onDpUpdate; commit() and getCommand() store it as the
     * sequence.
     */
    private String learnedCode;
    private TuyaCommand tuyaCommand;

    /**
     * Constructor.
     *
     * @param command initial command
     */
    protected TuyaCommandSetup(TuyaCommand command) {
        super(command);
        tuyaCommand = command;
    }

    @Override
    public void attach(FormBuilder form) {
        super.attach(form);
        formBuilder = form;
    }

    @Override
    public boolean isValid() {
        // When the base checks pass, the page is valid. Otherwise it needs a learned code and a
        // non-empty id, and a learned code also enables the analyze button.
        if (super.isValid()) {
            return true;
        }
        if (!StringUtils.isEmpty(learnedCode)) {
            analyzeButton.setEnabled(true);
        }
        if (!StringUtils.isEmpty(learnedCode)) {
            if (getIdText().length() == 0) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void reset() {
        super.reset();
        learnedCode = tuyaCommand.getSequence();
        if (!StringUtils.isEmpty(learnedCode)) {
            analyzeButton.setEnabled(true);
        }
        // formBuilder is set only in attach(), so reset() needs attach() to have run first.
        formBuilder.refresh();
    }

    @Override
    public void commit() {
        super.commit();
        tuyaCommand.setSequence(learnedCode);
    }

    @Override
    public IrCommand getCommand() {
        TuyaCommand rc = new TuyaCommand(tuyaCommand.getRemote());
        rc.setSequence(learnedCode);
        // Empty fields become null. Non-numeric text in the device, subdevice or function field
        // makes Integer.parseInt throw NumberFormatException.
        if (deviceField.getText().length() == 0) {
            rc.setDevice((Integer) null);
        } else {
            rc.setDevice(Integer.parseInt(deviceField.getText().toString()));
        }
        if (subdeviceField.getText().length() == 0) {
            rc.setSubdevice((Integer) null);
        } else {
            rc.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
        }
        if (functionField.getText().length() == 0) {
            rc.setFunction((Integer) null);
        } else {
            rc.setFunction(Integer.parseInt(functionField.getText().toString()));
        }
        if (extrasField.getText().length() == 0) {
            rc.setExtras(null);
        } else {
            rc.setExtras(extrasField.getText().toString());
        }
        if (ccfField.getText().length() == 0) {
            rc.setCcf(null);
        } else {
            rc.setCcf(ccfField.getText().toString());
        }

        rc.setId(getIdText());
        return rc;
    }

    @Override
    protected IrProtocolMatcher currentSequence() {
        return new IrPulseCode(deviceField.getText().toString(), getIdText(), learnedCode);
    }

    @Override
    protected ProtocolDefinition findStoredProtocol() {
        // The remote must be a TuyaGatewayBase. Its protocol name picks the module from
        // DeviceStore, which gives null when none matches.
        String protocol = ((TuyaGatewayBase) tuyaCommand.getRemote()).getProtocol();
        return DeviceStore.getInstance().getModule(protocol);
    }

    @Override
    public void stopLearning() {

        if (studying) {
            // Tells the device to leave study mode, clears the progress timer with -1 and drops
            // the listener, in that order.
            DpPublisher publisher = new DpPublisher(device);
            publisher.publish("{\"1\": \"study_exit\"}");

            runProgressTimer(-1);

            if (device != null) {
                device.unRegisterDevListener();
            }
            studying = false;
        }
    }

    @Override
    public void startLearning() {
        if (!studying) {
            runProgressTimer(30);
            studying = true;

            // Resolves the gateway named by the remote, then its cloud device; getDevice() looks
            // the device up if it is not loaded yet.
            String gateway = ((TuyaGatewayBase) tuyaCommand.getRemote()).getGateway();

            TuyaCloudGateway gateway2 = (TuyaCloudGateway) getRepository().getGateway(gateway,TuyaCloudGateway.class).findRegistered();

            device = TuyaHomeSdk.newDeviceInstance(gateway2.getDevice().getDevId());

            device.registerDevListener(this);
            DpPublisher publisher = new DpPublisher(device);
            publisher.publish("{\"1\": \"study\"}");
        } else {
            stopLearning();
        }
    }

    @Override
    public void onDevInfoUpdate(String s) {

    }

    @Override
    public void onDpUpdate(String devId, String dps) {
        JsonReader reader = new JsonReader(new StringReader(dps));

        JsonDocument document = new JsonDocument(reader);

        // Data point 2 carries the learned code. Null and the two fixed values compared here are
        // ignored, so learning goes on until another value arrives.
        String code = document.getFirstObject().getProperty("2");
        if (code != null && !code.equals("2aa1") && !code.equals("52bf")) {
            stopLearning();
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The default notification sound signals that a code was learned.
            Ringtone r = RingtoneManager.getRingtone(statusField.getContext(), notification);
            // getRingtone gives null when no notification sound can be played
            if (r != null) r.play();

            learnedCode = code;
            statusField.setText("OK");
            formBuilder.refresh();
            analyzeButton.setEnabled(true);
        }
    }

    @Override
    public void onStatusChanged(String s, boolean b) {

    }

    @Override
    public void onNetworkStatusChanged(String s, boolean b) {

    }

    @Override
    public void onRemoved(String s) {

    }
}
