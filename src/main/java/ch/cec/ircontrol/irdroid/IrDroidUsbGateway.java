/*
 * Drives an IrDroid USB transceiver through IrToyDriver for IrDroidTarget commands. processCommand
 * starts or resets the connection as needed, builds the byte signal with buildSignal from a raw
 * sequence, CCF text or the target's protocol module, and passes it to sendWithRetry, which calls
 * IrToyDriver.sendCommand. Timed and complex commands are sent repeatedly in a loop. The driver
 * lives in a static field, so every instance of this gateway shares one USB connection; start,
 * stopWorkerThread and restartUsb create or clear it.
 */
package ch.cec.ircontrol.irdroid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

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
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import org.w3c.dom.Node;

public class IrDroidUsbGateway extends BaseGateway2 implements CommandProcessor
{
    /**
     * USB ids used here and by IrToyDriver to pick the transceiver among the attached devices.
     */
    public static int vendorId = 0x04D8;
    public static int productId = 0xFD08;
    /**
     * Null until start runs, and again after stopWorkerThread or restartUsb; readBytes,
     * setIndicator and reinitializeSampleMode call it without a null check, so start must have run
     * first.
     */
    private static IrToyDriver connection;
    /**
     * lastCommand and toggle carry state between buildSignal calls so the toggle bit alternates
     * for a repeated toggle command.
     */
    private IrCommand lastCommand;
    private boolean toggle = false;
    private String usbName = "";

    public IrDroidUsbGateway()
    {
    }

    public IrDroidUsbGateway(Node node)
    {
        super(node);
    }

    /**
     * Tries up to three times and stops at the first success. After the third failure the USB
     * connection is restarted and the failure logged, but the command is not sent again.
     */
    private void sendWithRetry(Command command, byte[] sequence)
    {
        for (int i = 0; i < 3; i++)
        {
            try
            {
                Log.log("Send sequence to IrDroid: " + StringUtils.toHexString(sequence), LogCategory.GATEWAYCOMM);
                connection.sendCommand(sequence);
                break;
            }
            catch (Exception e)
            {
                Log.logThrowable("Error while sending IrDroid sequence", LogCategory.GATEWAYCOMM, e);
                if (i == 2)
                {
                    restartUsb();
                }

                if (i == 2)
                {
                    Log.logThrowable("Command " + command.getKey() + " could not been sent.", LogCategory.GATEWAYCOMM, e);
                }
            }
        }
    }

    /**
     * Chooses the source in order: a raw IR sequence, then CCF text, then encoding through the
     * target's protocol module. Returns null when a module-encoded command lacks a device number
     * or when none of the three sources is available; IrToyDriver.sendCommand ignores a null
     * signal.
     */
    private byte[] buildSignal(IrDroidTarget device, IRDroidSignal command)
    {
        byte[] signal = null;

        // Repeating one toggle command flips the bit each time, so A, A, A gives 0, 1, 0; a
        // different toggle command starts again at 0, and non-toggle commands leave the state
        // alone.
        if (command.isToggle())
        {
            if (lastCommand != null && lastCommand.equals(command))
            {
                toggle = !toggle;
            }
            else
            {
                toggle = false;
            }

            lastCommand = command;
        }

        ProtocolDefinition module = DeviceStore.getInstance().getModule(device.getProtocol());
        if (command.getIrSequence() != null && command.getIrSequence().length > 0)
        {
            // Two 0xFF bytes end the raw sequence, the same terminator
            // IrSignalEncoder.encodeSignal appends.
            signal = new byte[command.getIrSequence().length + 2];
            System.arraycopy(command.getIrSequence(), 0, signal, 0, command.getIrSequence().length);
            signal[signal.length - 2] = (byte)0xFF;
            signal[signal.length - 1] = (byte)0xFF;
        }
        else if (command.getCcf() != null && (command.getCcf().length() > 0))
        {
            signal = IrSignalEncoder.encodeSignal(command.getCcf());
        }
        else
        {
            if (module != null)
            {
                // module.load() runs before every encode.
                module.load();

                Integer device2 = command.getDevice();
                Integer subDevice = command.getSubdevice();

                if (device2 == null)
                {
                    Log.logWithoutThrowable("Invalid IR Command definition (Device or Subdevice is missing) in command " + command.getKey(),
                            LogCategory.CONFIGURATION);
                    return null;
                }

                if (subDevice == null)
                {
                    // A missing subdevice is passed to the module as -1.
                    subDevice = -1;
                }

                String ccf = module.encode(device2, subDevice, command.getFunction(), command.getExtras(), toggle ? 1 : 0);
                signal = IrSignalEncoder.encodeSignal(ccf);
            }
        }
        return signal;
    }

    @Override
    public boolean isActivated()
    {
        return connection != null && connection.isReady();
    }

    @Override
    public boolean usesWorkerThread()
    {
        return (true);
    }

    @Override
    public void stopWorkerThread()
    {
        // Closing the driver also unregisters its USB receiver; the next start creates a fresh
        // IrToyDriver.
        if (connection != null)
        {
            connection.close();
        }

        connection = null;
        super.stopWorkerThread();
    }

    public void reinitializeSampleMode()
    {
        connection.reinitializeSampleMode();
    }

    public byte[] readBytes()
    {
        return connection.readBytes();
    }

    public void resetUsb()
    {
        try
        {
            Log.log("Reset IrDroid USB", LogCategory.GATEWAYCOMM);
            connection.resetDevice();
        }
        catch (Exception ex)
        {
            Log.log("Error while resetting IrDroid USB", LogCategory.GATEWAYCOMM);
        }
    }

    /**
     * Closes and drops the shared driver, waits 500 ms and builds a new one through start; a
     * failure while closing is logged and does not stop the restart.
     */
    public void restartUsb()
    {
        Log.logVerbose("Restart IrDroid USB", LogCategory.GATEWAYCOMM);
        try
        {
            connection.close();
        }
        catch (Exception ex)
        {
            Log.logThrowable("Error while closing IrDroic connection", LogCategory.GATEWAYCOMM, ex);
        }

        connection = null;
        ThreadPool.sleepQuietly(500);
        start();
    }

    @Override
    public EditItem getEditItem()
    {
        return new IrDroidGatewayView(this);
    }

    @Override
    public void executeCommand(Device2 device, Command command)
    {
        // Other device or command types are ignored without a log entry.
        if (device instanceof IrDroidTarget && command instanceof IRDroidSignal)
        {
            processCommand(device, (IRDroidSignal)command);
        }
    }

    @Override
    public void processCommand(Device2 device, IrCommand command)
    {
        Log.log("Process command " + command.getKey() + " on IrDroid Device " + device.getId(), LogCategory.GATEWAYCOMM);
        IRDroidSignal seq = (IRDroidSignal)command;
        IrDroidTarget irtarget = (IrDroidTarget)device;

        if (connection == null)
        {
            // start leaves a non-null driver even when opening fails, so the readiness check below
            // then falls back to resetUsb.
            start();
        }

        if (!connection.isReady())
        {
            Log.log("Reset IrDroid", LogCategory.GATEWAYCOMM);
            resetUsb();
        }

        // Held or sending commands repeat until isRepeating turns true, capped at 200 rounds,
        // sleeping getDelay() ms between rounds (100 ms when 0).
        if (seq.isTimed() || seq.isComplex())
        {
            Log.log("Start Volume Timing", LogCategory.GATEWAYCOMM);
            int counter = 0;
            byte[] sequence = null;
            // With a delay of 0 the loop can run 200 rounds of 100 ms, about 20 seconds plus send
            // time, before the cap ends it; the single & evaluates both conditions every round.
            while (!seq.isRepeating() & counter < 200)
            {
                // A timed command sends in every round; a complex one sends only in rounds where
                // consumeTrigger returns true and rebuilds its signal each time.
                if (seq.isTimed() || seq.consumeTrigger())
                {
                    // A held command keeps its first signal, so a toggle bit stays the same on
                    // repeats.
                    if (sequence == null || !seq.isTimed())
                        sequence = buildSignal(irtarget, seq);
                    sendWithRetry(command, sequence);
                }

                counter++;

                try
                {
                    int delay = command.getDelay();
                    if (delay == 0)
                    {
                        delay = 100;
                    }
                    Thread.sleep(delay);
                }
                catch (Exception ex2)
                {
                }
            }

            Log.log("Send Volume Timing", LogCategory.GATEWAYCOMM);
            return;
        }

        // Plain commands are built and sent once.
        byte[] sequence = buildSignal(irtarget, seq);
        sendWithRetry(command, sequence);
    }

    public void setIndicator(boolean on)
    {
        connection.setLed(on);
    }

    @Override
    public String getTypeName()
    {
        return "IrDroid USB Transceiver";
    }

    @Override
    public boolean equals(Object o)
    {
        // Any two IrDroidUsbGateway instances compare equal, whatever their state.
        if (o instanceof IrDroidUsbGateway)
        {
            return (true);
        }

        return (super.equals(o));
    }

    @Override
    public boolean isEditable()
    {
        return (true);
    }

    @Override
    public String getAddress()
    {
        return (usbName);
    }

    @Override
    public int getIconResource()
    {
        return R.drawable.transmit;
    }

    @Override
    public String getTypeId()
    {
        return "IRDroidUSB";
    }

    @Override
    public synchronized void start()
    {
        Log.log("Initialize IrDroid", LogCategory.GATEWAYCOMM);
        if (connection == null)
        {
            connection = new IrToyDriver();
        }

        if (!connection.isReady())
        {
            if (connection.openDefault())
            {
                setConnected(true);
                UsbManager usbMgr = (UsbManager)IRControlApplication.getInstance().getSystemService(Context.USB_SERVICE);
                for (UsbDevice device : usbMgr.getDeviceList().values())
                {
                    if (device.getVendorId() == vendorId && device.getProductId() == productId)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            usbName = device.getManufacturerName() + " " + device.getProductName();
                        }
                    }
                }
            }
            else
            {
                setConnected(false);
            }
        }
    }
}
