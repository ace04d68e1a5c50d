/*
 * Sends infrared signals through the device's built-in emitter using Android's ConsumerIrManager.
 * start must run before any command: it fetches the IR service, records whether an emitter exists
 * and sets the connection state. executeCommand turns a command into a ccf string, either the
 * command's own or one built by the remote's protocol definition, then converts that hex text into
 * a carrier frequency and microsecond durations for transmit. Timed and complex commands repeat in
 * a loop, while other commands send once. The toggle flag and lastCommand are shared between
 * calls, so an equal toggle command sent again alternates its toggle bit.
 */
package ch.cec.ircontrol.irblaster;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.CommandProcessor;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.trial.R;

import org.w3c.dom.Node;

public class IRBlasterGateway extends BaseGateway2 implements CommandProcessor {
    /**
     * Last toggle-type command that was built, kept across calls so that a repeat of an equal
     * command can be detected.
     */
    private IrCommand lastCommand;
    /**
     * Current toggle bit, passed to the protocol as 1 or 0; it starts false.
     */
    private boolean toggle = false;

    private ConsumerIrManager irManager;
    /**
     * Set by start from the IR service and reported by isActivated.
     */
    private boolean hasEmitter = false;

    public IRBlasterGateway() {
        super();
    }

    public IRBlasterGateway(Node item) {
        super(item);
    }

    @Override
    public void executeCommand(Device2 remote, Command command) {
        // Anything other than an IRBlaster command and device is logged and dropped rather than
        // thrown.
        if (!(command instanceof IRBlasterCommand) || !(remote instanceof IRBlasterDevice)) {
            Log.logWithoutThrowable("IRCommand is not from type IRBlasterCommand or Device not frpm Type IRBlasterDevice", LogCategory.CONFIGURATION);
            return;
        }
        IRBlasterCommand irCommand = (IRBlasterCommand) command;
        IRBlasterDevice irRemote = (IRBlasterDevice) remote;
        try {
            // Held or sending commands repeat until isRepeating turns true, at most 200 rounds;
            // each round sleeps getDelay() ms, or 100 ms when that is 0, so about 20 s at the
            // default.
            if (irCommand.isTimed() || irCommand.isComplex()) {
                Log.log("Start Volume Timing", LogCategory.GATEWAYCOMM);
                int num = 0;
                String seq = null;
                while (!irCommand.isRepeating() & num < 200) {
                    // A timed command transmits every round, while a complex one transmits only in
                    // rounds where consumeTrigger returns true.
                    if (irCommand.isTimed() || irCommand.consumeTrigger()) {
                        // A held command keeps its first signal, so a toggle bit stays the same on
                        // repeats.
                        if (seq == null || !irCommand.isTimed())
                            seq = buildSignal(irCommand, irRemote);
                        if (!StringUtils.isEmpty(seq)) {
                            int timing[] = toTimings(seq);
                            int freq = getFrequency(seq);
                            if (timing != null && freq > 0) {
                                irManager.transmit(freq, timing);
                            }
                        }
                    }
                    num++;
                    // An interrupted sleep is ignored and the loop goes on.
                    try {
                        int t = irCommand.getDelay();
                        if (t == 0)
                            t = 100;
                        Thread.sleep(t);
                    } catch (Exception e1) {/*do nothing*/}
                }
                Log.log("Send Volume Timing", LogCategory.GATEWAYCOMM);
            } else {
                // A single send: an empty signal, or one that yields no timings or no positive
                // frequency, is dropped without a log entry.
                String seq = buildSignal(irCommand, irRemote);
                if (StringUtils.isEmpty(seq))
                    return;
                int timing[] = null;
                timing = toTimings(seq);
                int freq = getFrequency(seq);
                if (timing == null || freq <= 0) {
                    return;
                }
                // irManager is set only by start. If start has not run, transmit throws and the
                // outer catch logs the error.
                irManager.transmit(freq, timing);
                Log.log("Infrared sequence successfully sent to IRBlaster", LogCategory.GATEWAYCOMM);
            }
        } catch (Exception e) {
            Log.logThrowable("Error while sending infrared sequence to IRBlaster", LogCategory.GATEWAYCOMM, e);
        }

    }

    @Override
    public void processCommand(Device2 remote, IrCommand command) {
        executeCommand(remote, command);
    }

    @Override
    public String getTypeName() {
        return "IRBlaster Interface";
    }

    @Override
    public String getAddress() {
        return "";
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isActivated() {
        return hasEmitter;
    }

    @Override
    public int getIconResource() {
        return R.drawable.transmit;
    }

    @Override
    public boolean usesWorkerThread() {
        return true;
    }

    @Override
    public void stopWorkerThread() {
        // Nothing to do here..
    }

    @Override
    public String getTypeId() {
        return "IRBlaster";
    }

    @Override
    public EditItem getEditItem() {
        return new IRBlasterGatewayEditor(this);
    }

    @Override
    public synchronized void start() {
        // start may run again, as the editor's Send Test button does, and each run refreshes both
        // the manager and the emitter flag.
        irManager = (ConsumerIrManager) IRControlApplication.getInstance().getSystemService(Context.CONSUMER_IR_SERVICE);
        hasEmitter = irManager != null && irManager.hasIrEmitter();
        if (hasEmitter) {
            setConnected(true);
        } else {
            setConnected(false);
        }
    }

    /**
     * Returns the ccf string to send, and the command's own ccf wins over numeric codes. It
     * returns null when there is neither a ccf nor a device number, and it logs and returns null
     * when the protocol has no definition.
     */
    private String buildSignal(IRBlasterCommand command, IRBlasterDevice remote) {
        String seq = null;
        if (command.isToggle()) {
            // Only toggle commands touch this state. Example: sending an equal toggle command A
            // three times gives bits 0, 1, 0, while A followed by a different toggle command B
            // gives 0 then 0.
            toggle = lastCommand != null && lastCommand.equals(command) ? !toggle : false;
            lastCommand = command;
        }
        if (!StringUtils.isEmpty(command.getCcf())) {
            seq = command.getCcf();
        } else if (command.getDevice() != null) {
            String pName = remote.getProtocol();
            ProtocolDefinition definition = DeviceStore.getInstance().getModule(pName);
            if (definition == null) {
                Log.logWithoutThrowable("There is no infrared protocol defined for IRBlaster device " + remote.getId(), LogCategory.CONFIGURATION);
                return seq;
            }
            // prepare runs before every build, and the alternating toggle state is passed as 1 or
            // 0.
            definition.prepare();
            seq = definition.buildCcf(command.getDevice(), command.getSubdevice(), command.getFunction(), command.getExtras(), toggle ? 1 : 0);
        }
        return seq;
    }

    /**
     * Word 1 of the space-separated hex text sets the frequency, and text with fewer than five
     * words gives 0. Example: word 1 "006D" is 109, 109 * 0.241246 = 26.2958, and 1000000 /
     * 26.2958 truncates to 38028.
     */
    protected int getFrequency(String seq) {
        String irSends[] = seq.split(" ");
        if (irSends.length < 5) {
            return 0;
        }
        int freq = (int) (1000000 / (Integer.parseInt(irSends[1], 16) * 0.241246));
        return freq;
    }

    /**
     * Durations are taken from word 4 onward, and words 0, 2 and 3 are not read. Each hex count
     * becomes 1000000 * count / freq; for example, "0010" at 38028 gives 16000000 / 38028 = 420. A
     * doubled space yields an empty word, which parseInt rejects and executeCommand's catch logs.
     */
    protected int[] toTimings(String seq) {
        String irSends[] = seq.split(" ");
        if (irSends.length < 5) {
            return null;
        }
        int timing[] = new int[(irSends.length - 4)];
        int freq = (int) (1000000 / (Integer.parseInt(irSends[1], 16) * 0.241246));
        for (int i = 4; i < irSends.length; i++) {
            // The long multiply keeps 1000000 times a large count from overflowing int before the
            // division.
            timing[i - 4] = (int) (1000000L * Integer.parseInt(irSends[i], 16) / freq);
        }
        return timing;
    }


    @Override
    public boolean equals(Object other) {
        // Every IRBlasterGateway equals every other one, whatever its settings.
        if (other instanceof IRBlasterGateway) {
            return true;
        }
        return super.equals(other);
    }

}
