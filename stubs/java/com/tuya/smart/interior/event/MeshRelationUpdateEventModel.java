// Stand-in for the Tuya SDK's MeshRelationUpdateEventModel (not served by any registry): the mesh nodes (comma-separated node ids) whose relation changed.
package com.tuya.smart.interior.event;

public class MeshRelationUpdateEventModel {
    private final String cids;

    public MeshRelationUpdateEventModel(String cids) {
        this.cids = cids;
    }

    public String getCids() {
        return cids;
    }
}
