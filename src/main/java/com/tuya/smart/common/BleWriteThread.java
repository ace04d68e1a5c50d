/*
 * Serializes BLE writes on one background thread. Callers enqueue XRequest objects with
 * addRequest, and run takes them one at a time, stamps a fresh sequence number and sends each
 * packet through BleDeviceApi. After each accepted frame the worker sleeps until finishWrite
 * interrupts it with the outcome, so whatever observes write results must call finishWrite. A
 * failed packet fails only that request, while any other exception fails the current request and
 * drains every queued one. setMinLevel, reset and stopWorker change what addRequest accepts and
 * whether run keeps looping.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.exception.BleConnectionException;
import com.tuya.sdk.ble.core.exception.BleLevelException;
import com.tuya.sdk.ble.core.exception.BleWriteException;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.smart.android.common.utils.L;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Single worker that sends queued BLE requests one at a time. Each packet waits up to
 * WRITE_TIMEOUT for finishWrite to interrupt it with the outcome.
 */
public class BleWriteThread extends Thread {

    private static final String TAG = "tyble_WorkerThread";

    private BleDeviceApi bleWriter;
    /**
     * Holds at most 40 pending requests; ArrayBlockingQueue.add throws IllegalStateException when
     * full, and addRequest passes that on to its caller.
     */
    private final BlockingQueue<XRequest> requestQueue = new ArrayBlockingQueue<XRequest>(40);
    private static final long WRITE_TIMEOUT = TimeUnit.SECONDS.toMillis(8);
    private boolean running = true;
    /**
     * Set by finishWrite just before it interrupts the worker; writePacket reads it only on the
     * interrupt path.
     */
    private boolean writeSucceeded = false;
    /**
     * True only while writePacket runs, so a finishWrite arriving between packets is ignored
     * rather than interrupting take, which would send run into the drain-everything handler.
     */
    private boolean writing = false;
    private XRequest currentRequest;
    /**
     * Replaced by reset, so numbering restarts from a new counter.
     */
    private SequenceCounter sequenceGenerator = new SequenceCounter();
    /**
     * When this is BLOCK, addRequest accepts only BLOCK-level requests; at any other value it
     * accepts every level.
     */
    private XRequest.Level minLevel = XRequest.Level.NORMAL;

    public BleWriteThread(BleDeviceApi bleWriter) {
        super("write_worker");
        this.bleWriter = bleWriter;
    }

    // Waits for finishWrite to interrupt the sleep; its flag is the result, a timeout counts as failure.
    private boolean writePacket(byte[] packet) {
        writing = true;
        try {
            // Each request chooses the write type; if the chosen write returns false the wait is
            // skipped and the method reports failure.
            boolean wrote = currentRequest.isNoResponseWrite() ?
                    bleWriter.writeFrameNoResponse(currentRequest.getServiceUuid(), currentRequest.getCharacteristicUuid(), packet) :
                    bleWriter.writeFrame(currentRequest.getServiceUuid(), currentRequest.getCharacteristicUuid(), packet);

            if (wrote) {
                // A full 8000 ms sleep with no interrupt falls through to return false, so a
                // missing finishWrite counts as a failed packet.
                Thread.sleep(WRITE_TIMEOUT);
            }

        } catch (InterruptedException e) {
            writing = false;
            // Example: finishWrite(true) sets writeSucceeded, interrupts this sleep, and the
            // packet counts as sent.
            return writeSucceeded;

        }
        writing = false;
        return false;
    }

    /**
     * Used to start over: fresh sequence numbering and all request levels accepted again.
     */
    public void reset() {
        sequenceGenerator = new SequenceCounter();
        setMinLevel(XRequest.Level.NORMAL);
    }

    public void setMinLevel(XRequest.Level level) {
        this.minLevel = level;
    }

    /**
     * Does nothing unless a packet is currently waiting, so late or duplicate results cannot wake
     * a later wait.
     */
    public void finishWrite(boolean success) {
        if (writing) {
            this.writeSucceeded = success;
            interrupt();
        }
    }

    public boolean addRequest(XRequest request) {
        L.i(TAG, "addRequest: request=  " + request);
        // Example: with minLevel BLOCK, a NORMAL request is rejected and its onFailure gets a
        // BleLevelException; with minLevel NORMAL, both levels are queued.
        boolean allowPost = minLevel != XRequest.Level.BLOCK || request.getLevel() == XRequest.Level.BLOCK;
        if (allowPost) {
            return requestQueue.add(request);
        } else {
            request.onFailure(new BleLevelException("request are not allowed to execute"));
            L.e(TAG, "addRequest: request are not allowed " + request);
            return false;
        }
    }

    /**
     * The interrupt wakes the worker from take or from a packet wait. An interrupted take reaches
     * the general handler in run, and the cleared flag then ends the loop.
     */
    public void stopWorker() {
        running = false;
        interrupt();
    }

    public XRequest getCurrentRequest() {
        return currentRequest;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Cleared before take so that an exception thrown while waiting finds no request
                // to fail.
                currentRequest = null;
                currentRequest = requestQueue.take();
                L.d(TAG, "run: request = " + currentRequest);

                // Must come before getPackets: BleX1Request builds its packets inside setSequence.
                currentRequest.setSequence(sequenceGenerator.nextSequence());
                // Anything this throws other than BleWriteException goes to the general handler,
                // which also fails every queued request.
                bleWriter.checkStateLock();
                byte[][] packets = currentRequest.getPackets();
                boolean writeFailure = false;
                // Stops at the first packet that is not confirmed, so later fragments of the same
                // request are never sent.
                for (int i = 0; i < packets.length && running; i++) {
                    if (!writePacket(packets[i])) {
                        writeFailure = true;
                        break;
                    }
                }

                if (writeFailure) {
                    // Caught by the first handler, so only this request fails and queued requests
                    // are kept.
                    throw new BleWriteException("ble write failure assume ble connection break");
                }

                currentRequest.onComplete();
                currentRequest = null;
            } catch (BleWriteException e) {
                L.e(TAG, "run: " + e.getMessage());
                if (currentRequest != null) {
                    currentRequest.onFailure(e);
                }
            } catch (Exception e) {
                // Any other error, including an interrupted take after stopWorker, is treated as a
                // broken connection.
                L.e(TAG, "run2: " + e.getMessage());
                if (currentRequest != null) {
                    currentRequest.onFailure(e);
                }
                BleConnectionException breakException = new BleConnectionException("ble connection break");
                // Every request still queued is removed and failed with one shared
                // BleConnectionException; the loop then resumes, or exits if stopWorker cleared
                // running.
                while ((currentRequest = requestQueue.poll()) != null) {
                    currentRequest.onFailure(breakException);
                }
            }
        }
    }

}
