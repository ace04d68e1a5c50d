// Missing from the first commit; written from its caller (BlueMeshServiceFactory.newGroup): an
// existing Tuya-mesh group by its cloud id.
package com.tuya.smart.common;

public class BlueMeshGroupById extends BlueMeshGroup {
    public BlueMeshGroupById(long groupId) {
        super(groupId, null, null, null);
    }
}
