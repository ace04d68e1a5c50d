// Missing from the first commit; written from its callers (BaseUserModel, UserAccountModel): the
// account API calls, sent through the cloud stand-in behind Business. The API names are the
// stand-in's own (each method's name in lower-case dotted form), not the vendor's; calls that act
// on the signed-in account need the session.
package com.tuya.smart.common;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;
import com.tuya.smart.android.network.bean.ResultBean;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.bean.UserExBean;

/**
 * Sends the user-account requests. Each public method builds TuyaApiParams through params, adds
 * its arguments as post fields under fixed keys, and then hands them to Business.asyncRequest with
 * the result class its listener expects: ResultBean, Boolean, User or UserExBean. Nothing is
 * returned or cached here, so the outcome arrives only through the listener. Calls that act on the
 * signed-in account require the session, while login, registration and code calls do not.
 */
public class UserBusiness extends Business {

    /**
     * Common start of every request: the API name, version 1.0 for all of them, and whether the
     * call must carry the signed-in session.
     */
    private static TuyaApiParams params(String apiName, boolean session) {
        TuyaApiParams params = new TuyaApiParams(apiName, "1.0");
        params.setSessionRequire(session);
        return params;
    }

    public void logout(ResultListener<ResultBean> listener) {
        // Logout adds no post fields, and its listener receives a ResultBean instead of the
        // Boolean most calls use.
        TuyaApiParams params = params("logout", true);
        asyncRequest(params, ResultBean.class, listener);
    }

    public void setTimezoneId(String timezoneId, ResultListener<Boolean> listener) {
        // Changes the signed-in account, so the session is required; timezoneId is sent as given.
        TuyaApiParams params = params("set.timezone.id", true);
        params.putPostData("timezoneId", timezoneId);
        asyncRequest(params, Boolean.class, listener);
    }

    public void loginWithPassword(String countryCode, String passwd, ResultListener<User> listener) {
        // Sent without a session, since no user is signed in yet, and answered with a User.
        TuyaApiParams params = params("login.with.password", false);
        params.putPostData("countryCode", countryCode);
        params.putPostData("passwd", passwd);
        asyncRequest(params, User.class, listener);
    }

    public void sendVerifyCode(String account, String type, ResultListener<Boolean> listener) {
        // Sent without a session; account and type are passed on unchanged, as every argument in
        // this class is.
        TuyaApiParams params = params("send.verify.code", false);
        params.putPostData("account", account);
        params.putPostData("type", type);
        asyncRequest(params, Boolean.class, listener);
    }

    public void validateCode(String code, String email, ResultListener<Boolean> listener) {
        // code and email are sent as separate fields, and the answer is a Boolean.
        TuyaApiParams params = params("validate.code", false);
        params.putPostData("code", code);
        params.putPostData("email", email);
        asyncRequest(params, Boolean.class, listener);
    }

    public void sendSmsCode(String countryCode, String phoneNumber, String type, ResultListener<Boolean> listener) {
        // Works like sendVerifyCode, but the target is given as a country code and phone number.
        TuyaApiParams params = params("send.sms.code", false);
        params.putPostData("countryCode", countryCode);
        params.putPostData("phoneNumber", phoneNumber);
        params.putPostData("type", type);
        asyncRequest(params, Boolean.class, listener);
    }

    public void checkAccount(String username, String type, String countryCode, ResultListener<Boolean> listener) {
        // Three fields describe the account being checked, and no session is needed.
        TuyaApiParams params = params("check.account", false);
        params.putPostData("username", username);
        params.putPostData("type", type);
        params.putPostData("countryCode", countryCode);
        asyncRequest(params, Boolean.class, listener);
    }

    public void loginWithPhone(String countryCode, String phoneNumber, String password, ResultListener<User> listener) {
        TuyaApiParams params = params("login.with.phone", false);
        params.putPostData("countryCode", countryCode);
        params.putPostData("phoneNumber", phoneNumber);
        // The key used here is password, whereas the other calls that send a password use passwd.
        params.putPostData("password", password);
        asyncRequest(params, User.class, listener);
    }

    public void registerWithCode(String countryCode, String username, String code, String passwd, ResultListener<User> listener) {
        // Registration answers with the new User, as the login calls do.
        TuyaApiParams params = params("register.with.code", false);
        params.putPostData("countryCode", countryCode);
        params.putPostData("username", username);
        params.putPostData("code", code);
        params.putPostData("passwd", passwd);
        asyncRequest(params, User.class, listener);
    }

    public void loginWithMobile(String countryCode, String code, ResultListener<User> listener) {
        TuyaApiParams params = params("login.with.mobile", false);
        params.putPostData("countryCode", countryCode);
        params.putPostData("code", code);
        asyncRequest(params, User.class, listener);
    }

    public void registerAccount(String account, String passwd, ResultListener<Boolean> listener) {
        // Unlike the other registration calls, this one answers with a Boolean instead of a User.
        TuyaApiParams params = params("register.account", false);
        params.putPostData("account", account);
        params.putPostData("passwd", passwd);
        asyncRequest(params, Boolean.class, listener);
    }

    public void registerWithPhone(String countryCode, String code, String passwd, ResultListener<User> listener) {
        TuyaApiParams params = params("register.with.phone", false);
        params.putPostData("countryCode", countryCode);
        params.putPostData("code", code);
        params.putPostData("passwd", passwd);
        asyncRequest(params, User.class, listener);
    }

    public void loginWithSmsCode(String countryCode, String phoneNumber, String code, ResultListener<User> listener) {
        // Logs in with a phone number and code: country code, phone number and code are sent, and
        // a User comes back.
        TuyaApiParams params = params("login.with.sms.code", false);
        params.putPostData("countryCode", countryCode);
        params.putPostData("phoneNumber", phoneNumber);
        params.putPostData("code", code);
        asyncRequest(params, User.class, listener);
    }

    public void refreshUserInfo(ResultListener<UserExBean> listener) {
        // Requires the session, and the answer type is UserExBean rather than User.
        TuyaApiParams params = params("refresh.user.info", true);
        asyncRequest(params, UserExBean.class, listener);
    }

    public void reNickName(String nickName, ResultListener<Boolean> listener) {
        // Renames the signed-in account, so the session is required.
        TuyaApiParams params = params("re.nick.name", true);
        params.putPostData("nickName", nickName);
        asyncRequest(params, Boolean.class, listener);
    }

    public void setTempUnit(int tempUnit, ResultListener<Boolean> listener) {
        TuyaApiParams params = params("set.temp.unit", true);
        // tempUnit is the only int post value in this class; every other field is a String.
        params.putPostData("tempUnit", tempUnit);
        asyncRequest(params, Boolean.class, listener);
    }
}
