package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import com.tuya.smart.android.user.api.IValidateCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

/**
 * Class to validate an email address with Tuya
 */
public class TuyaEmailValidator extends BaseTuyaCallback {
    /**
     * Request validation mail for user.
     *
     * @param email       user email address
     * @param countryCode country code
     */
    public void requestEmailValidationCode(String email, String countryCode) {
        Log.log("Get Tuya Email validation code", LogCategory.GATEWAYCOMM);
        // The SDK takes the country code first and the email second.
        TuyaHomeSdk.getUserInstance().getEmailValidateCode(countryCode, email, new IValidateCallback() {
            @Override
            public void onSuccess() {
                Log.log("Email validation code for Tuya user released", LogCategory.GATEWAYCOMM);
                // Success and failure are both logged and then forwarded to this validator's
                // callback handlers.
                TuyaEmailValidator.this.onSuccess();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Log.logWithoutThrowable("Error while getting email validation code for Tuya user: " + errorMsg, LogCategory.GATEWAYCOMM);
                TuyaEmailValidator.this.onError(errorCode,errorMsg);
            }
        });
    }
}
