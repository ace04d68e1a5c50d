/*
 * Resets a Tuya account password by email using a verification code. It logs the request and the
 * result, then forwards the SDK outcome to this object's onSuccess or onError for subclasses.
 * Callers pass the email before the country code, while the SDK call takes the country code first.
 */
package ch.cec.ircontrol.tuya;

import com.tuya.smart.android.user.api.IResetPasswordCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class ResetPasswordCallback extends BaseTuyaCallback {

    public void resetPassword(String email, String countryCode, String password, String code) {
        Log.log("Reset Password for " + email, LogCategory.GATEWAYCOMM);
        // No try block here, so an exception raised while starting the call reaches the caller.
        TuyaHomeSdk.getUserInstance().resetEmailPassword(countryCode, email, password, code, new IResetPasswordCallback() {
            @Override
            public void onSuccess() {
                Log.log("Password resetted for Tuya user", LogCategory.GATEWAYCOMM);
                ResetPasswordCallback.this.onSuccess();
            }

            @Override
            public void onError(String code, String error) {
                Log.logWithoutThrowable("Error while resetting Tuya user password: " + error, LogCategory.GATEWAYCOMM);
                ResetPasswordCallback.this.onError(code, error);
            }
        });
    }
}
