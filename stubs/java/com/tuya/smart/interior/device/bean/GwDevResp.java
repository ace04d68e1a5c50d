// Stand-in for the Tuya SDK's GwDevResp (a device the cloud reports as activated with a pairing
// token; not served by any registry); only the members the in-repo com.tuya files use, and the
// setters fastjson fills them through.
package com.tuya.smart.interior.device.bean;

public class GwDevResp {
    private String id;
    private String name;
    private String iconUrl;
    public boolean isOnline;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
}
