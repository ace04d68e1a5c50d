package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;

import java.util.ArrayList;

/**
 * Class to create a Tuya Home
 */
public class TuyaHomeCreator extends BaseTuyaCallback {
    /**
     * Method to create a new Tuya Home
     */
    public void createTuyaHome() {
        // The home is created as "IRControl" with zero coordinates, an empty geo name and no
        // rooms.
        Log.log("Create new Tuya home", LogCategory.GATEWAYCOMM);
        try {
            TuyaHomeSdk.getHomeManagerInstance().createHome(
                    "IRControl",
                    0.0,
                    0.0,
                    "",
                    new ArrayList<>(),
                    new ITuyaHomeResultCallback() {

                        @Override
                        public void onSuccess(HomeBean bean) {
                            Log.log("Tuya home created. ID = " + bean.getHomeId(), LogCategory.GATEWAYCOMM);
                            // Subclasses override onHomeCreated to receive the new home; errors
                            // are passed on to onError.
                            onHomeCreated(bean);
                        }

                        @Override
                        public void onError(String errorCode, String errorMsg) {
                            Log.logWithoutThrowable("Error while creating Tuya Home: " + errorMsg, LogCategory.GATEWAYCOMM);
                            TuyaHomeCreator.this.onError(errorCode, errorMsg);
                        }
                    }

            );
        } catch (Exception e) {
            // Exceptions thrown synchronously by the SDK call are logged here; asynchronous
            // failures arrive in onError.
            Log.logThrowable("Error while creating Tuya Home", LogCategory.GATEWAYCOMM, e);
        }
    }

    /**
     * Called back if Tuya Home has been created.
     *
     * @param bean tuya home bean
     */
    public void onHomeCreated(HomeBean bean) {
    }
}
