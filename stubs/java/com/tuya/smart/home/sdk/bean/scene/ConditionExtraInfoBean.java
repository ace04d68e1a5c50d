// Stand-in for the Tuya SDK's ConditionExtraInfoBean (a scene condition's extra info, parsed by
// fastjson; not served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.home.sdk.bean.scene;

import java.util.Map;

public class ConditionExtraInfoBean {
    private Map<String, Double> center;
    private float radius;

    public Map<String, Double> getCenter() {
        return center;
    }

    public void setCenter(Map<String, Double> center) {
        this.center = center;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
