// Stand-in for the Tuya SDK's TuyaApiParams (one cloud API call: name, version, post data and
// whether it needs the signed-in session; not served by any registry); only the members the
// in-repo com.tuya files call.
package com.tuya.smart.android.network;

import java.util.LinkedHashMap;
import java.util.Map;

public class TuyaApiParams {
    private final String apiName;
    private final String apiVersion;
    private final Map<String, Object> postData = new LinkedHashMap<>();
    private boolean sessionRequire;
    private long gid;

    public TuyaApiParams(String apiName, String apiVersion) {
        this.apiName = apiName;
        this.apiVersion = apiVersion;
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setSessionRequire(boolean sessionRequire) {
        this.sessionRequire = sessionRequire;
    }

    public boolean isSessionRequire() {
        return sessionRequire;
    }

    public void putPostData(String key, Object value) {
        postData.put(key, value);
    }

    public Map<String, Object> getPostData() {
        return postData;
    }

    /** The home (group) id the call is made for. */
    public void setGid(long gid) {
        this.gid = gid;
    }
}
