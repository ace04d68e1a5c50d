/*
 * Requests a device-activation token from the Tuya Home SDK for the home id held by TuyaCloud. It
 * logs the request and its outcome, then passes the result to onTokenReceived or onTokenFailed.
 * Both hooks throw a NullPointerException through throw null unless a subclass overrides them, so
 * the class is only usable through such an override.
 */
package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;

public class TuyaActivatorToken {

    /**
     * The result arrives later through the SDK callback, not as a return value.
     */
    public void fetchActivatorToken() {
        try {
            Long homeId = TuyaCloud.getInstance().getHomeId();
            Log.log("Receiving activator Token for home id " + homeId, LogCategory.GATEWAYCOMM);
            TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
                @Override
                public void onSuccess(String token) {
                    Log.log("Received Tuya activator token: " + token, LogCategory.GATEWAYCOMM);
                    onTokenReceived(token);
                }

                @Override
                public void onFailure(String errorCode, String errorMsg) {
                    Log.logWithoutThrowable("Tuya: Error while receiving Tuya activator token: " + errorMsg, LogCategory.GATEWAYCOMM);
                    onTokenFailed(errorCode, errorMsg);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the request are caught here; a failure
            // reported by the SDK goes to onFailure instead.
            Log.logThrowable("Error while getting Tuya activator token", LogCategory.GATEWAYCOMM, e);
        }
    }

    public void onTokenReceived(String token) {
        // must be set if used
        throw null;
    }

    public void onTokenFailed(String errorCode, String errorMsg) {
        // must be set if used
        throw null;
    }


}
