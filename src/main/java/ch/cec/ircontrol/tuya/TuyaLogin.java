/*
 * Logs a user into the Tuya cloud by e-mail through the Tuya Home SDK and logs each step. A
 * reported failure goes to the onError hook inherited from BaseTuyaCallback, and success goes to
 * onLoginSucceeded, which does nothing unless overridden.
 */
package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

public class TuyaLogin extends BaseTuyaCallback {

    public void loginWithEmail(String countryCode, String email, String password) {
        Log.log("Tuya Login with user " + email, LogCategory.GATEWAYCOMM);
        try {
            TuyaHomeSdk.getUserInstance().loginWithEmail(countryCode, email, password, new ILoginCallback() {
                @Override
                public void onError(String code, String error) {
                    Log.logWithoutThrowable("Error while login to Tuya cloud: " + error, LogCategory.NETWORK);
                    // The qualifier is needed because the anonymous ILoginCallback has its own
                    // onError, and an unqualified call would resolve to that method and recurse.
                    TuyaLogin.this.onError(code, error);
                }

                @Override
                public void onSuccess(User user) {
                    Log.logVerbose("User " + user.getEmail() + " logged into Tuya cloud", LogCategory.GATEWAYCOMM);
                    onLoginSucceeded(user);
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the login is only logged; neither onError nor
            // onLoginSucceeded is called in that case.
            Log.logThrowable("Error while calling Tuya User Login", LogCategory.GATEWAYCOMM, e);
        }
    }

    public void onLoginSucceeded(com.tuya.smart.android.user.bean.User user) {
        // Overwrite, if this callback is needed
    }

}
