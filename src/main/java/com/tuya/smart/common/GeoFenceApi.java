package com.tuya.smart.common;

import com.tuya.smart.sdk.api.OnTuyaGeoFenceStatusListener;
import com.tuya.smart.sdk.bean.LocationInfo;

/**
 * 围栏接口
 */
public interface GeoFenceApi {

    /**
     * 移除所有围栏
     * @param listener 围栏状态回调
     */
    void removeAllGeoFences(OnTuyaGeoFenceStatusListener listener);

    /**
     * 设置围栏
     * @param fenceGeoType 围栏类型
     * @param locationInfo 位置信息
     * @param listener 围栏回调
     */
    void addGeoFence(int fenceGeoType, LocationInfo locationInfo, OnTuyaGeoFenceStatusListener listener);

    /**
     * 上报围栏进出
     * @param fenceId 围栏ID
     * @param action 进出动作
     */
    void reportGeoFenceTransition(String fenceId, String action);

    /**
     * 根据围栏id  删除某个围栏
     * @param id 围栏ID
     * @param listener 回调
     */
    void removeGeoFence(String id, OnTuyaGeoFenceStatusListener listener);

    /**
     * 拉取并添加围栏
     */
    void loadGeoFences();

}
