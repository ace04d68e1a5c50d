/*
 * Talks to an IR Toy compatible USB transceiver through an FtdiDevice serial link. open finds the
 * device by the ids in IrDroidUsbGateway, waits for USB permission, initializes the serial port
 * and puts the device in sample mode. sendCommand then streams a signal in blocks, checking a
 * handshake after each block, then the reported transmit count and a completion byte. The ready
 * flag gates opening and initialization; close, reset, reinitialization and USB attach or detach
 * events from the registered receiver clear it. Replies come from readBytes, polled for up to 2
 * seconds by most waits.
 */
package ch.cec.ircontrol.irdroid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.Date;
import java.util.LinkedList;

public class IrToyDriver
{

    /**
     * Created by the first open after construction or close and set to null by close; a detach
     * event closes it but leaves it assigned.
     */
    private FtdiDevice serialDriver = null;
    private PendingIntent permissionIntent;
    private int baudRate;
    /**
     * initializeDevice refuses to run while this is true, so resetDevice and
     * reinitializeSampleMode clear it first; open also refuses while ready.
     */
    private boolean ready = false;
    /**
     * Keeps open from registering usbReceiver twice and close from unregistering it twice.
     */
    private boolean receiverRegistered = false;
    private boolean deviceAttached;

    public IrToyDriver()
    {
        new LinkedList<>();
        usbManager = (UsbManager)IRControlApplication.getInstance().getSystemService(Context.USB_SERVICE);
    }

    /** Command to reset the <tt>IR Toy</tt>. */
    private final byte[] resetBytes =
            { 0x00, 0x00, 0x00, 0x00, 0x00 };

    /** Command to initialize the <tt>IR Toy</tt> in Sample Mode. */
    private final byte[] sampleModeCommand =
            { 's' };

    /** Start Transmit Sequence Command for IR Toy. */
    private final byte[] transmitStartCommand = hexToBytes("03");
    private final byte[] setupCommandA = hexToBytes("24");
    private final byte[] setupCommandB = hexToBytes("25");
    private final byte[] setupCommandC = hexToBytes("26");
    private final byte[] ledOffCommand = hexToBytes("11");
    private final byte[] ledOnCommand = hexToBytes("12");

    /** Converts space separated 2-digit hex values to their corresponding byte representation. */
    private byte[] hexToBytes(String s)
    {
        String[] ss = s.split(" ");
        byte[] bytes = new byte[ss.length];
        for (int i = 0; i < ss.length; i++)
        {
            int byte_ = (Character.digit(ss[i].charAt(0), 16) << 4) + Character.digit(ss[i].charAt(1), 16);
            bytes[i] = (byte)byte_;
        }
        return bytes;
    }

    /** Helper method to initailize the <tt>IR Toy</tt> straight to the Sample Mode. */
    private void initializeDevice(boolean reinitialize)
    {
        if (ready)
        {
            throw new RuntimeException("IrToy is already ready (init was carried out again?)");
        }

        Log.log("Initialize IrDroid connection", LogCategory.GATEWAYCOMM);

        // setup Reset(00 00 00 00 00) and Sample Mode Bytes:
        serialDriver.write(resetBytes);
        serialDriver.write(sampleModeCommand);
        // checkSampleMode reads once without waiting, so the reply has to be in the read buffer
        // already; any other reply, an empty read included, throws.
        checkSampleMode(); // check for "S01" dialog text after reset

        if (!reinitialize)
        {
            serialDriver.write(setupCommandA);
            serialDriver.write(setupCommandB);
            serialDriver.write(setupCommandC);
        }

        ready = true;
    }

    /**
     * Waits up to 2 seconds for a reply of 't', a high byte and a low byte. The loop subtracts 256
     * for each high-byte unit, so the low byte must equal seqLength - 256 * high. Example: 300
     * bytes sent and the reply 't', 1, 44 gives 300 - 256 = 44 and passes. After a timeout the
     * empty reply fails the length check and false is returned.
     */
    private boolean verifyTransmitCount(int seqLength)
    {// check if transmitted seq-length is identical
        long timeStart = new Date().getTime();
        byte[] notify;
        do
        {
            notify = readBytes(); // wait for the transmit count

            long duration = new Date().getTime() - timeStart;
            if (duration > 2000)
            {
                Log.logWithoutThrowable("Timeout while reading NotifyComplete", LogCategory.GATEWAYCOMM);
                break;
            }
        }
        while (notify.length == 0);
        if (notify.length != 3 || notify[0] != 't')
        {
            Log.logWithoutThrowable("The transmit count of IrDroid has not responded as expected.", LogCategory.GATEWAYCOMM);
            return false;
        }

        // The low byte is read as unsigned, so -126 becomes 130; the high byte stays signed.
        int transmittedCount_lsb = (notify[2] < 0) ? ((int)notify[2]) + 256 : (int)notify[2];
        int transmittedCount_msb = (int)notify[1];
        for (int msbCount = 0; msbCount < transmittedCount_msb; msbCount++)
        {
            seqLength = seqLength - 256;
        }

        if (transmittedCount_lsb != seqLength)
        {
            Log.logWithoutThrowable("The transmit count has not responded as expected:" + transmittedCount_lsb + "/" + seqLength,
                    LogCategory.GATEWAYCOMM);
            return false;
        }

        return true;
    }

    /**
     * Polls up to 2 seconds for the single byte '>'; unlike the other waits it throws on timeout
     * or on a wrong reply, which aborts sendCommand.
     */
    private void awaitHandshake()
    {
        long timeStart = new Date().getTime();
        byte[] handshake;

        do
        {
            handshake = readBytes(); // wait for the handshake

            long duration = new Date().getTime() - timeStart;
            if (duration > 2000)
            {
                Log.logWithoutThrowable("Timeout while reading Handshake", LogCategory.GATEWAYCOMM);
                break;
            }
        }
        while (handshake.length == 0);

        if (handshake.length != 1 || handshake[0] != '>')
        {
            throw new RuntimeException("The handshake has not responded as expected.");
        }
    }

    /**
     * Returns false on timeout or on any reply other than the single byte 'C'.
     */
    private boolean awaitNotifyComplete()
    {
        long timeStart = new Date().getTime();
        byte[] notify;

        do
        {
            notify = readBytes(); // wait for NotifyComplete

            long duration = new Date().getTime() - timeStart;
            if (duration > 2000)
            {
                Log.logWithoutThrowable("Timeout while reading NotifyComplete", LogCategory.GATEWAYCOMM);
                return false;
            }
        }
        while (notify.length == 0);

        if (notify.length != 1 || notify[0] != 'C')
        {
            Log.logWithoutThrowable("The Notify on complete has not responded as expected.", LogCategory.GATEWAYCOMM);
            return false;
        }

        return true;
    }

    private void checkSampleMode()
    {
        byte[] sampleMode = readBytes();

        String sampleModeDialog = new String(sampleMode);
        if (!sampleModeDialog.equals("S01"))
        {
            throw new RuntimeException("Sample Mode has not responded with S01.");
        }
    }

    /**
     * Uses the first matching device that opens. When permission is missing it is requested and
     * then polled every 500 ms; after 601 polls, about 5 minutes, the method gives up, blocking
     * its caller for the whole wait. A device whose open fails is skipped and the search goes on.
     */
    private boolean requestUsbPermission()
    {
        for (UsbDevice device : usbManager.getDeviceList().values())
        {
            if (device.getVendorId() == IrDroidUsbGateway.vendorId && device.getProductId() == IrDroidUsbGateway.productId)
            {
                Log.log("Request Permission for USB Device " + device.getProductId(), LogCategory.GATEWAYCOMM);
                if (!usbManager.hasPermission(device))
                {
                    usbManager.requestPermission(device, permissionIntent);
                }
                int counter = 0;
                while (!usbManager.hasPermission(device))
                {
                    try
                    {
                        Log.log("No Permission reported for USB Device " + device.getDeviceName(), LogCategory.GATEWAYCOMM);
                        ThreadPool.sleepQuietly(500);
                    }
                    catch (Exception ex)
                    {
                    }
                    counter++;
                    if (counter > 600)
                    {
                        Log.log("Permission denied for USB Device " + device.getDeviceName(), LogCategory.GATEWAYCOMM);
                        return (false);
                    }
                }

                if (serialDriver.open(device))
                {
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * Reads until a read returns nothing, sleeping 10 ms between reads, and stops after 5 seconds
     * even if data keeps arriving. Exceptions are logged, not thrown, so callers continue.
     */
    public void clearReadBuffer()
    {
        try
        {
            long timeStart = new Date().getTime();
            while (true)
            {
                byte[] buffer = readBytes();
                long duration = new Date().getTime() - timeStart;
                if (duration > 5000)
                {
                    Log.logWithoutThrowable("Timeout while flushing IrDroid readbuffer", LogCategory.GATEWAYCOMM);
                    break;
                }

                ThreadPool.sleepQuietly(10);

                if (buffer.length == 0)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Log.logThrowable("Error while clearing read buffer", LogCategory.GATEWAYCOMM, e);
        }
    }

    public void setLed(boolean on)
    {
        if (on)
        {
            serialDriver.write(ledOnCommand);
        }
        else
        {
            serialDriver.write(ledOffCommand);
        }
    }

    /**
     * Sends a byte array as infrared signal with an <tt>IR Toy</tt> device.
     *
     * @param signalBytes
     *            the signal bytes to send
     */

    public void sendCommand(byte[] signalBytes)
    {
        if (signalBytes == null)
        {
            return;
        }

        clearReadBuffer();
        serialDriver.write(transmitStartCommand); // start transmit mode:
        awaitHandshake(); // check for handshake byte (hex ">" equals byte '62')

        // the signal is sent in blocks of 62 bytes
        int fullRunCount = signalBytes.length / 62;
        // Example: 130 bytes make two full blocks of 62 and a last block of 6, so four handshakes
        // are awaited in all, counting the one after the start byte.
        int remain = signalBytes.length % 62;

        for (int runCount = 0; runCount < fullRunCount; runCount++)
        {
            byte[] sendBytes = new byte[62];
            System.arraycopy(signalBytes, runCount * 62, sendBytes, 0, 62);
            serialDriver.write(sendBytes);
            awaitHandshake(); // check for handshake byte after sending the block
        }

        if (remain != 0)
        {
            byte[] sendBytes = new byte[remain];
            System.arraycopy(signalBytes, fullRunCount * 62, sendBytes, 0, remain);
            serialDriver.write(sendBytes);
            awaitHandshake(); // check for handshake byte (hex ">" equals byte '62') after sending the block
        }

        boolean success = verifyTransmitCount(signalBytes.length);

        if (!success)
        {
            // On a count mismatch the completion byte is still awaited and the input cleared
            // before throwing, so stale replies do not reach the next send.
            awaitNotifyComplete();
            clearReadBuffer();
            throw new RuntimeException("Error while sending IrDroid Command");
        }

        success = awaitNotifyComplete();

        if (!success)
        {
            clearReadBuffer();
            throw new RuntimeException("Error while sending IrDroid Command");
        }

        Log.log("IrDroid Command sent successfully", LogCategory.GATEWAYCOMM);
        clearReadBuffer();
    }

    /**
     * Throws when already ready. The FtdiDevice and the receiver are set up only when no serial
     * driver exists, so the baudRate argument is stored only then and later calls reuse the stored
     * rate.
     */
    public boolean open(int baudRate)
    {
        if (ready)
        {
            throw new RuntimeException("IrToy is ready and initialized.");
        }

        if (serialDriver == null)
        {
            Log.log("IrToy, init(), SERIAL_BAUDRATE = " + baudRate, LogCategory.GATEWAYCOMM);
            this.baudRate = baudRate;
            serialDriver = new FtdiDevice(usbManager);

            if (!receiverRegistered)
            {
                String ACTION_USB_PERMISSION = IRControlApplication.getInstance().getApplicationInfo().packageName + ".USB_PERMISSION";
                // The permission broadcast is not in the receiver's filter; requestUsbPermission
                // learns of the grant by polling hasPermission.
                permissionIntent = PendingIntent.getBroadcast(IRControlApplication.getInstance(), 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter();
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                IRControlApplication.getInstance().registerReceiver(usbReceiver, filter);
                receiverRegistered = true;
            }
        }

        if (!requestUsbPermission())
        {
            return (false);
        }

        Log.log("USB Permission was granted", LogCategory.GATEWAYCOMM);

        // Serial setup must succeed before initializeDevice runs; a failure there returns false
        // without throwing, while an error from initializeDevice propagates to the caller.
        if (serialDriver.initialize(this.baudRate))
        {
            initializeDevice(false);
            Log.logVerbose("IrDroid successfully initialized", LogCategory.GATEWAYCOMM);
            return (true);
        }
        else
        {
            Log.logWithoutThrowable("IrDroid initialisation failed", LogCategory.GATEWAYCOMM);
        }

        return (false);
    }

    public void close()
    {
        if (serialDriver != null)
        {
            serialDriver.close();
            serialDriver = null;
        }
        ready = false;

        // receiverRegistered is cleared after unregistering, so a second close does not unregister
        // again, which Android would reject with IllegalArgumentException.
        if (receiverRegistered)
        {
            IRControlApplication.getInstance().unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
    }

    public boolean openDefault()
    {
        // Asks for 57600 baud; open explains when that rate is actually used.
        return open(57600);
    }

    public void reinitializeSampleMode()
    {
        // Clears the input and ready, then reruns initialization without the three setup commands;
        // resetDevice does the same but sends them.
        clearReadBuffer();
        ready = false;
        initializeDevice(true);
    }

    public boolean isReady()
    {
        return ready;
    }

    /**
     * Reads the next bytes received from the <tt>IR Toy</tt>.
     *
     * @return the next bytes received from the <tt>IR Toy</tt>
     */
    public byte[] readBytes()
    {
        byte[] buffer = new byte[4096];
        int size = serialDriver.read(buffer);

        if (size == 0)
        {
            return new byte[0];
        }

        String txt = "";
        String dig = "";
        String hex = "";
        for (int i = 0; i < size; i++)
        {
            txt += (char)buffer[i];
            dig += (int)buffer[i] + " ";
            hex += String.format("0x%02X", buffer[i]) + " ";
        }

        if (size == 6 && buffer[0] == -1 && buffer[5] == -1)
        {
            Log.log("received ERROR", LogCategory.GATEWAYCOMM);
            return new byte[0];
        }

        byte[] result = new byte[size];
        System.arraycopy(buffer, 0, result, 0, size);
        return result;
    }

    /**
     * Resets the <tt>IR Toy</tt> device.
     */
    public void resetDevice()
    {
        clearReadBuffer();
        ready = false;
        initializeDevice(false);
    }

    /**
     * Set in the constructor; used for permission checks and to create the FtdiDevice.
     */
    UsbManager usbManager;

    /**
     * Reacts only to the IrDroid vendor and product ids. An attach clears ready, so
     * IrDroidUsbGateway.processCommand resets the device before its next send; a detach also
     * clears ready and closes the serial driver.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice == null || usbDevice.getVendorId() != IrDroidUsbGateway.vendorId || usbDevice.getProductId() != IrDroidUsbGateway.productId)
                {
                    // Ignore events from other devices
                }
                else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
                {
                    ready = false;
                    deviceAttached = true;
                }
                else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                {
                    Log.log("IRDroid UsbReceiver detached", LogCategory.GATEWAYCOMM);
                    ready = false;
                    deviceAttached = false;
                    if (serialDriver != null)
                    {
                        serialDriver.onDetached(intent);
                        serialDriver.close();
                    }
                }
            }
            catch (Exception ex)
            {
                Log.logThrowable("Error while receiving USB plug operation", LogCategory.GATEWAYCOMM, ex);
            }
        }
    };

}
