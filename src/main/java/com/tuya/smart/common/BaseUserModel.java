/*
 * Base for the account models: it holds the UserBusiness that issues the requests. onUserLogin,
 * which subclasses call after a login returns a User, notifies the TimeStampManager, caches the
 * user and starts the device service's server and hardware services. logout undoes that state when
 * its request succeeds. Subclasses must assign business before logout or any request runs.
 */
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.bean.ResultBean;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.network.util.TimeStampManager;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.bean.User;

public abstract class BaseUserModel extends BaseModel implements UserSessionApi {
    /**
     * Not created here; left null until a subclass constructor assigns it, and logout dereferences
     * it directly.
     */
    protected UserBusiness business;

    public BaseUserModel(Context context, SafeHandler safeHandler) {
        super(context, safeHandler);
    }

    /**
     * user login处理一些动作，比如重置时间，启动server/hardware service
     *
     * @param user
     */
    public static void onUserLogin(User user) {
        TimeStampManager.instance().onCreated();
        UserCacheManager.getInstance().saveUser(user);

        // The lookup may find no device service; the user is then still cached, but no service is
        // started.
        DeviceService deviceService = ServiceLocator.getService(DeviceService.class);
        if (deviceService != null) {
            deviceService.getServiceManager().startServerService();
            deviceService.getServiceManager().startHardwareService();
        }
    }

    @Override
    public void logout(final ILogoutCallback logoutCallback) {
        // The outcome arrives through the listener: a failed request calls onFailure, and any
        // response that reaches onSuccess goes to handleSuccess.
        business.logout(new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse response, Object bizResult, String apiName) {
                handleFailure(response, (ResultBean) bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse response, Object bizResult, String apiName) {
                handleSuccess(response, (ResultBean) bizResult, apiName);
            }

            private void handleFailure(BusinessResponse response, ResultBean result, String apiName) {
                if (logoutCallback != null) {
                    logoutCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            // The cached user is removed and the device service is told of the logout before the
            // result flag is checked. So even when isSuccess() is false the local session is
            // cleared, and the callback then gets onError with the response's code and message.
            private void handleSuccess(BusinessResponse response, ResultBean result, String apiName) {
                UserCacheManager.getInstance().removeUser();
                DeviceService deviceService = ServiceLocator.getService(DeviceService.class);
                if (deviceService != null) {
                    deviceService.onUserLogout();
                }

                if (logoutCallback != null) {
                    if (result.isSuccess()) {
                        logoutCallback.onSuccess();
                    } else {
                        logoutCallback.onError(response.getErrorCode(), response.getErrorMsg());
                    }
                }
            }
        });
    }

}
