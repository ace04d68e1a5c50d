/*
 * Registers a Tuya account by email through the SDK's user instance and reports the outcome
 * through this class's own onError and onSuccess, which callers override. The User the SDK returns
 * on success is dropped; only the fact of success is passed on. An exception thrown while starting
 * the call is logged under the network category and reaches neither callback.
 */
package ch.cec.ircontrol.tuya;

import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class RegisterAccountCallback extends BaseTuyaCallback {

    /**
     * The SDK receives the country code, email, password and verification code in that order.
     */
    public void registerAccount(String countryCode, final String email, String password, String code) {
        try {
            Log.logVerbose("Register Tuya Account for " + email, LogCategory.GATEWAYCOMM);
            TuyaHomeSdk.getUserInstance().registerAccountWithEmail(countryCode, email, password, code, new IRegisterCallback() {
                @Override
                public void onError(String code, String error) {
                    Log.logVerbose("Error while register Tuya Account " + code + " " + error, LogCategory.GATEWAYCOMM);
                    RegisterAccountCallback.this.onError(code, error);
                }

                @Override
                public void onSuccess(User user) {
                    Log.logWithoutThrowable("Tuya Account successfullly created", LogCategory.GATEWAYCOMM);
                    RegisterAccountCallback.this.onSuccess();
                }
            });
        } catch (Exception e) {
            Log.logThrowable("Error while send command to tuya", LogCategory.NETWORK, e);
        }
    }
}
