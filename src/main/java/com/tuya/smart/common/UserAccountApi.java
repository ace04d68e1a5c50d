// Missing from the first commit; written from its implementer (UserAccountModel): the account
// calls of the user model.
package com.tuya.smart.common;

import com.tuya.smart.android.user.api.ICheckAccountCallback;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IValidateCallback;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Account operations of a user model, each reporting its outcome through a callback of its own;
 * onDestroy ends the model's use.
 */
public interface UserAccountApi {
    void setTimezoneId(String timezoneId, IResultCallback resultCallback);

    void validateCode(String verificationCode, String email, IValidateCallback validateCallback);

    void checkAccount(String username, String type, String countryCode, ICheckAccountCallback checkAccountCallback);

    void loginWithPhone(String countryCode, String phoneNumber, String password, ILoginCallback loginCallback);

    void onDestroy();
}
