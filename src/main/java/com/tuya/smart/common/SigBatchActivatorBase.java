/*
 * Activates SIG mesh devices in batches of at most five, one batch at a time, and leaves the work
 * on each batch to subclasses. start clears the stop flag, keeps the listener and begins the first
 * group. Subclasses report each device through notifyDeviceSuccess or notifyDeviceFailure, which
 * log an event built from the shared params map and pass the result to the listener. They end each
 * group with notifyGroupFinished or notifyGroupFailure, which move on to the next group until none
 * remain or stop was called.
 */
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshActivatorListener;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public  abstract class SigBatchActivatorBase {
    private static final String TAG="SigBatchActivatorBase";
    /**
     * Groups are subList views over the list given to the constructor, and activateNextGroup takes
     * them from the front.
     */
    private List<List<SigMeshSearchDeviceBean>> groups;
    private ITuyaBlueMeshActivatorListener listener;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared and restamped at the start of each group, so every device event in a group carries
     * that group's beginTime.
     */
    HashMap<String, Object> params = new HashMap<>();
    private AtomicBoolean stopped=new AtomicBoolean(false);

    public SigBatchActivatorBase(List<SigMeshSearchDeviceBean> searchDeviceBeans) {
        groups = splitIntoGroups(searchDeviceBeans, 5);
    }

    // Splits the list into consecutive chunks of at most groupSize elements
    private <T> List<List<T>> splitIntoGroups(List<T> input, int groupSize) {
        int size = input.size();
        // Ceiling division: 12 devices give (12+4)/5 = 3 groups, covering 0–5, 5–10 and 10–12. An
        // empty list gives no groups, so start calls onFinish at once.
        int groupCount = (size + groupSize - 1) / groupSize;
        List<List<T>> result = new ArrayList<>(groupCount);

        for (int i = 0; i < groupCount; i++) {
            int start = i * groupSize;
            int end = Math.min(start + groupSize, size);
            result.add(input.subList(start, end));
        }

        return result;
    }

    private void activateNextGroup() {
        L.d(TAG, "doNextGroupActivator() called searchDeviceBeans = " + groups.size());
        if(stopped.get() || groups.size()<=0) {
            if(listener!=null){
                listener.onFinish();
            }
            return;
        }
        // The group is removed before it starts, so it is never activated twice.
        List<SigMeshSearchDeviceBean> group = groups.remove(0);
        params.clear();
        params.put("type", "ble_config_sigmesh_quick");
        params.put("beginTime", String.valueOf(System.currentTimeMillis() / 1000));
        startGroupActivator(group);
    }

    abstract void cancelActivator();

    abstract void startGroupActivator(List<SigMeshSearchDeviceBean> group);

    public void stop() {
        stopped.set(true);
        // Pending main-thread posts are dropped before the subclass cancels its work.
        mainHandler.removeCallbacksAndMessages(null);
        cancelActivator();
        if(listener!=null){
            listener.onFinish();
        }
    }

    public void start(ITuyaBlueMeshActivatorListener listener) {
        stopped.set(false);
        this.listener=listener;
        activateNextGroup();
    }

    protected void notifyDeviceSuccess(String uuid, DeviceBean deviceBean){
        L.d(TAG, "onPerSuccess() called with: mac = [" + uuid + "], bean = [" + deviceBean + "]");
        params.put("result", "success");
        // params is reused across a group, so an errorMsg left by an earlier failed device is
        // removed here.
        params.remove("errorMsg");
        params.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
        EventStatReporter.reportEvent("e6b5236772babeeddbe2f95e5b760eae", params);
        if(listener!=null){
            listener.onSuccess(uuid,deviceBean);
        }
    }

    protected void notifyDeviceFailure(String uuid, String code, String msg){
        L.d(TAG, "onPerFail() called with: mac = [" + uuid + "], code = [" + code + "], msg = [" + msg + "]");
        params.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("result", "failure");
        params.put("errorMsg", "[" + code + "]" + msg);
        EventStatReporter.reportEvent("e6b5236772babeeddbe2f95e5b760eae", params);
        if(listener!=null){
            listener.onError(uuid,code,msg);
        }
    }

    protected void notifyGroupFailure(List<SigMeshSearchDeviceBean> group, String code, String msg){
        L.d(TAG, "onGroupFail() called with: beanList = [" + group + "], code = [" + code + "], msg = [" + msg + "]");
        // Clears anything still posted for this group before the next one begins.
        mainHandler.removeCallbacksAndMessages(null);
        activateNextGroup();
    }

    protected void notifyGroupFinished(){
        L.e(TAG, "onGroupFinish: ");
        mainHandler.removeCallbacksAndMessages(null);
        activateNextGroup();
    }

    boolean isStopped(){
        return stopped.get();
    }
}
