/*
 * Worker thread that handles queued scanned devices one at a time through ResetDeviceManager.
 * Callers enqueue beans; the loop blocks on the queue, makes each bean current and calls
 * resetDevice. The getters expose the current bean's uuid, address and type, returning "" or 0
 * before any bean has been taken.
 */
package com.tuya.smart.common;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.manager.ResetDeviceManager;
import com.tuya.smart.android.common.utils.L;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ResetDeviceThread extends Thread{
    /**
     * Holds at most 10 beans; add throws IllegalStateException when the queue is full instead of
     * waiting.
     */
    private BlockingQueue<BLEScanDevBean> bindQueue = new ArrayBlockingQueue<>(10);
    private static final String LOG_TAG = "tyble_UnbindThread";
    private BLEScanDevBean currentBean = null;
    /**
     * Overwritten by each enqueueDevice call, so it holds the latest address passed in, which is
     * not necessarily that of currentBean.
     */
    private String pendingAddress = null;

    public String getCurrentAddress() {
        if(currentBean == null){
            return "";
        }
        return currentBean.address;
    }

    private ResetDeviceManager resetManager;

    public void enqueueDevice(BLEScanDevBean bean, String address) {
        this.pendingAddress = address;
        bindQueue.add(bean);
        L.d(LOG_TAG, "addDevice() called with: queue size  = [" + bindQueue.size() + "]");
    }

    public void setResetManager(ResetDeviceManager resetManager) {
        this.resetManager = resetManager;
    }

    public int getCurrentDeviceType() {
        if(currentBean == null){
            return  0;
        }
        return currentBean.deviceType;
    }

    public String getPendingAddress() {
        return pendingAddress;
    }


    public String getCurrentUuid() {
        if(currentBean == null){
            return  "";
        }
        return currentBean.devUuId;
    }

    @Override
    public void run() {
        // setResetManager must be called before the first bean is queued. An interrupt is only
        // logged and the loop continues, so the thread never ends by itself; currentBean keeps the
        // last bean after its reset finishes.
        while (true) {
            try {
                L.d(LOG_TAG, "run() called");
                currentBean =  bindQueue.take();
                L.d(LOG_TAG, "remind size  = " + bindQueue.size());
                L.d(LOG_TAG, "run() called2 bean = " + currentBean);
                resetManager.resetDevice();
                L.d(LOG_TAG, "run() called3 reset task OVER");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


}
