// Stand-in for the Tuya SDK's SceneBean (not served by any registry); only the members the
// in-repo com.tuya files call.
package com.tuya.smart.home.sdk.bean.scene;

public class SceneBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
