/*
 * Sends a data-point string to one Tuya device and can block until the device answers. publish
 * logs the string and posts the SDK call to the UI thread, passing this object as the callback.
 * Either callback outcome sets resultReceived, which publishAndWait polls.
 */
package ch.cec.ircontrol.tuya;

import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

public class DpPublisher implements IResultCallback{

    /**
     * Set by onError and onSuccess alike, so it records that an answer came, not whether it
     * succeeded.
     */
    private boolean resultReceived = false;
    private ITuyaDevice device;

    public DpPublisher(ITuyaDevice device) {
        this.device = device;
    }

    public void publish(final String dps) {
        Log.log("Publish DPs on Tuya Device: " + dps, LogCategory.GATEWAYCOMM);
        ThreadPool.postToUiThread(new NoOpTask() {
            @Override
            public void run() {
                device.publishDps(dps, DpPublisher.this);
            }
        });
    }

    // waits up to 100 x 100 ms for the device to answer
    public void publishAndWait(String dps) {
        publish(dps);
        // Ends early once either callback fires; otherwise it returns after about 10 s with no
        // signal, so the caller cannot tell a timeout from an answer.
        for ( int i = 0 ; i < 100 ; i++) {
            if ( resultReceived == true) {
                break;
            }
            ThreadPool.sleepQuietly(100);
        }
    }

    @Override
    public void onError(String code, String error) {
        resultReceived = true;
    }

    @Override
    public void onSuccess() {
        resultReceived = true;
    }
}
