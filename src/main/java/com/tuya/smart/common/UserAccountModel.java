/*
 * Each public method forwards its arguments to one UserBusiness request and turns the listener's
 * untyped bizResult (Boolean, User or UserExBean) into a call on a typed callback. Requests that
 * return a User, both logins and most registrations, run onUserLogin before the callback. This
 * means the user is cached and the device services are started by the time the caller hears of
 * success. Setting changes and refreshUserInfo patch the cached User and save it back. onDestroy
 * cancels whatever is still pending on the shared business object.
 */
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.ICheckAccountCallback;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IValidateCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.bean.UserExBean;
import com.tuya.smart.sdk.api.IResultCallback;

public class UserAccountModel extends BaseUserModel implements UserAccountApi {

    public UserAccountModel(Context context, SafeHandler handler) {
        super(context, handler);
        // Meets the base class's rule that business is set before any request or logout is made.
        business = new UserBusiness();
    }

    @Override
    public void setTimezoneId(final String timezoneId, final IResultCallback resultCallback) {
        // On success, the cached user gets the timezoneId that was passed in, not a value read
        // back from the reply, and is then saved.
        business.setTimezoneId(timezoneId, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (Boolean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (Boolean) bizResult, apiName);
            }

            // Every failure handler in this class uses only the response's error code and message;
            // the cast bizResult is passed along but never read on this path.
            private void handleFailure(BusinessResponse response, Boolean result, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, Boolean result, String apiName) {
                User user = UserCacheManager.getInstance().getUser();
                // With no cached user the save is skipped, yet the callback below still reports
                // success, because the server already accepted the change.
                if (user != null) {
                    user.setTimezoneId(timezoneId);
                    UserCacheManager.getInstance().saveUser(user);
                }

                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    /**
     * The reply is cast to User. On success, onUserLogin caches it and starts the device services,
     * and only then does the callback get the same User object.
     */
    public void loginWithPassword(String countryCode, String passwd, final ILoginCallback loginCallback) {
        business.loginWithPassword(countryCode, passwd, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (User) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (User) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, User result, String apiName) {
                if (loginCallback != null) {
                    loginCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, User result, String apiName) {
                onUserLogin(result);
                if (loginCallback != null) {
                    loginCallback.onSuccess(result);
                }
            }
        });
    }

    /**
     * The Boolean reply is ignored: any response that reaches onSuccess is reported as success,
     * whatever its value.
     */
    public void sendVerifyCode(String account, String type, final IResultCallback resultCallback) {
        business.sendVerifyCode(account, type, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (Boolean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (Boolean) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, Boolean result, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, Boolean result, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void validateCode(String verificationCode, String email, final IValidateCallback validateCallback) {
        // Unlike sendVerifyCode, this one checks the Boolean reply. True calls onSuccess, while
        // false is turned into onError with the response's error code and message, even though the
        // request itself succeeded.
        business.validateCode(verificationCode, email, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (Boolean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (Boolean) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, Boolean result, String apiName) {
                if (validateCallback != null) {
                    validateCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, Boolean result, String apiName) {
                if (validateCallback != null) {
                    if (result) {
                        validateCallback.onSuccess();
                    } else {
                        validateCallback.onError(response.getErrorCode(), response.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Same shape as sendVerifyCode: nothing is cached, and the Boolean reply is not checked before
     * onSuccess.
     */
    public void sendSmsCode(String countryCode, String phoneNumber, String type, final IResultCallback resultCallback) {
        business.sendSmsCode(countryCode, phoneNumber, type, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (Boolean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (Boolean) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, Boolean result, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, Boolean result, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void checkAccount(String username, String type, String countryCode, final ICheckAccountCallback checkAccountCallback) {
        business.checkAccount(username, type, countryCode, new Business.ResultListener() {

            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (Boolean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (Boolean) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, Boolean result, String apiName) {
                if (checkAccountCallback != null) {
                    checkAccountCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, Boolean result, String apiName) {
                if (checkAccountCallback != null) {
                    if (result) {
                        checkAccountCallback.onSuccess();
                    } else {
                        checkAccountCallback.onError(response.getErrorCode(), response.getErrorMsg());
                    }
                }
            }
        });
    }

    @Override
    public void loginWithPhone(String countryCode, String phoneNumber, String password, final ILoginCallback loginCallback) {
        business.loginWithPhone(countryCode, phoneNumber, password, new Business.ResultListener() {

            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (User) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (User) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, User result, String apiName) {
                if (loginCallback != null) {
                    loginCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, User result, String apiName) {
                onUserLogin(result);
                if (loginCallback != null) {
                    loginCallback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Registration here also logs the user in: the returned User passes through onUserLogin before
     * the callback, so the caller gets a live session and not just an account.
     */
    public void registerWithCode(String countryCode, String username, String verificationCode, String passwd, final ILoginCallback loginCallback) {
        business.registerWithCode(countryCode, username, verificationCode, passwd, new Business.ResultListener() {

            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (User) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (User) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, User result, String apiName) {
                if (loginCallback != null) {
                    loginCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, User result, String apiName) {
                onUserLogin(result);
                if (loginCallback != null) {
                    loginCallback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Another login path that returns a User; success runs onUserLogin before notifying the
     * caller.
     */
    public void loginWithMobile(String countryCode, String verifyCode, final ILoginCallback loginCallback) {
        business.loginWithMobile(countryCode, verifyCode, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (User) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (User) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, User result, String apiName) {
                if (loginCallback != null) {
                    loginCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, User result, String apiName) {
                onUserLogin(result);
                if (loginCallback != null) {
                    loginCallback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Unlike registerWithCode and registerWithPhone, the reply is a Boolean and onUserLogin is not
     * called. The cache and device services stay as they were, so a separate login is needed to
     * start a session.
     */
    public void registerAccount(String account, String passwd, final IResultCallback resultCallback) {
        business.registerAccount(account, passwd, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (Boolean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (Boolean) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, Boolean result, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, Boolean result, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    /**
     * Logs in on success, like registerWithCode, but without a username argument.
     */
    public void registerWithPhone(String countryCode, String verificationCode, String passwd, final ILoginCallback loginCallback) {
        business.registerWithPhone(countryCode, verificationCode, passwd, new Business.ResultListener() {

            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (User) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (User) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, User result, String apiName) {
                if (loginCallback != null) {
                    loginCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, User result, String apiName) {
                onUserLogin(result);
                if (loginCallback != null) {
                    loginCallback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Sends the SMS code obtained earlier (for example through sendSmsCode) and, on success,
     * starts the session through onUserLogin.
     */
    public void loginWithSmsCode(String countryCode, String phoneNumber, String smsCode, final ILoginCallback loginCallback) {
        business.loginWithSmsCode(countryCode, phoneNumber, smsCode, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (User) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (User) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, User result, String apiName) {
                if (loginCallback != null) {
                    loginCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, User result, String apiName) {
                onUserLogin(result);
                if (loginCallback != null) {
                    loginCallback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Pulls the profile from the server and copies it field by field into the cached User, then
     * saves it. The callback is called without a null check on both paths, so callers must pass
     * one.
     */
    public void refreshUserInfo(final IResultCallback resultCallback) {
        business.refreshUserInfo(new Business.ResultListener() {

            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (UserExBean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (UserExBean) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, UserExBean result, String apiName) {
                resultCallback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            private void handleSuccess(BusinessResponse response, UserExBean result, String apiName) {
                User user = UserCacheManager.getInstance().getUser();
                if (user != null) {
                    // Each listed field is overwritten, including with null if the reply lacks it.
                    // Only extras, checked below, keeps its old value when absent.
                    user.setTimezoneId(result.getTimezoneId());
                    user.setMobile(result.getMobile());
                    user.setHeadPic(result.getHeadPic());
                    user.setNickName(result.getNickname());
                    user.setEmail(result.getEmail());
                    user.setRegFrom(result.getRegFrom());
                    user.setTempUnit(result.getTempUnit());
                    user.setDomain(result.getDomain());
                    user.setUsername(result.getUsername());
                    // A null extras map in the reply leaves the cached extras untouched instead of
                    // clearing them.
                    if (result.getExtras() != null)
                        user.setExtras(result.getExtras());
                    UserCacheManager.getInstance().saveUser(user);
                    // Success is reported only after the updated user has been saved, so a caller
                    // reading the cache in onSuccess sees the new values.
                    resultCallback.onSuccess();
                }
            }
        });
    }

    /**
     * On success the cached user's nickname is set from the argument, not from the reply, then
     * saved; a null callback is tolerated on both paths.
     */
    public void reNickName(final String nickName, final IReNickNameCallback reNickNameCallback) {
        business.reNickName(nickName, new Business.ResultListener() {

            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (Boolean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (Boolean) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, Boolean result, String apiName) {
                if (reNickNameCallback != null) {
                    reNickNameCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, Boolean result, String apiName) {
                User user = UserCacheManager.getInstance().getUser();
                if (user == null) {
                    L.e("reNickName", "user is empty!");
                    return;
                }
                // The local copy changes only after the server has accepted the new name, so a
                // failed request leaves the cache as it was.
                user.setNickName(nickName);
                UserCacheManager.getInstance().saveUser(user);
                if (reNickNameCallback == null) return;
                reNickNameCallback.onSuccess();
            }
        });
    }

    /**
     * tempUnit is sent as given and, on success, stored unchanged in the cached user. No range
     * check is made here.
     */
    public void setTempUnit(final int tempUnit, final IResultCallback resultCallback) {
        business.setTempUnit(tempUnit, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (Boolean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (Boolean) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, Boolean result, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            private void handleSuccess(BusinessResponse response, Boolean result, String apiName) {
                User user = UserCacheManager.getInstance().getUser();
                // As in setTimezoneId, a missing cached user skips only the save; the callback
                // still gets onSuccess.
                if (user != null) {
                    user.setTempUnit(tempUnit);
                    UserCacheManager.getInstance().saveUser(user);
                }

                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // business is always assigned in the constructor, so the null check matters only if a
        // subclass clears it. cancelAll drops every request still pending on this model.
        if (business != null) {
            business.cancelAll();
        }
    }
}
