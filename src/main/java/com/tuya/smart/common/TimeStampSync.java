/*
 * Asks the server for its current time and, on success, passes it to the shared TimeStampManager.
 * A failed request is ignored, and the stored timestamp stays as it was.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.network.util.TimeStampManager;

public class TimeStampSync {
    public static void syncTimeStamp(){
        BleBusiness api=new BleBusiness();
        api.requestServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long aLong, String s) {

            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long aLong, String s) {
                TimeStampManager.instance().updateTimeStamp(aLong);
            }
        });
    }
}
