// Stand-in for the Tuya SDK's MeshRelationUpdateEvent (not served by any registry): event-bus subscriber (the mesh nodes (comma-separated node ids) whose relation changed).
package com.tuya.smart.interior.event;

public interface MeshRelationUpdateEvent {
    void onEventMainThread(MeshRelationUpdateEventModel event);
}
