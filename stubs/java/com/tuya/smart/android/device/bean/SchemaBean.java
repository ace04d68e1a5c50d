// Stand-in for the Tuya SDK's SchemaBean (one data point's schema: id, code, type and its JSON
// property; not served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.device.bean;

public class SchemaBean {
    private String id;
    private String code;
    private String type;
    private String schemaType;
    private String property;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(String schemaType) {
        this.schemaType = schemaType;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
