package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;

/**
 * This class fetches an existing Tuya Home
 */
public class TuyaHomeFetcher extends BaseTuyaCallback {

    /**
     * Called back when the Tuya Home has been received
     *
     * @param bean Tuya Home Bean
     */
    public void onHomeReceived(HomeBean bean) {
    }

    /**
     * Retrieve the home with the given id.
     *
     * @param homeId id of home to retrieve
     */
    public void fetchHome(Long homeId) {
        Log.log("Get Tuya home (id=" + homeId + ")", LogCategory.GATEWAYCOMM);
        try {
            TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
                @Override
                public void onSuccess(HomeBean bean) {
                    Log.log("Tuya Home received " + bean.getHomeId(), LogCategory.GATEWAYCOMM);
                    // Logs the device count; a null device list would throw here.
                    Log.log(bean.getDeviceList().size() + " Tuya Devices available", LogCategory.GATEWAYCOMM);

                    onHomeReceived(bean);
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    Log.logWithoutThrowable("Error while get home detail: " + errorMsg, LogCategory.GATEWAYCOMM);
                    // Failures are forwarded to this fetcher's onError so callers see them;
                    // success goes to onHomeReceived.
                    TuyaHomeFetcher.this.onError(errorCode,errorMsg);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while issuing the request land here; the message text is the
            // same as in the home creator.
            Log.logThrowable("Error while creating Tuya Home", LogCategory.GATEWAYCOMM, e);
        }
    }
}
