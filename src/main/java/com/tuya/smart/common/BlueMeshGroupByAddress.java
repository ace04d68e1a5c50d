// Missing from the first commit; written from its caller (BlueMeshServiceFactory.newSigGroup): an
// existing SIG-mesh group by its group address, which is also its id in the cloud.
package com.tuya.smart.common;

public class BlueMeshGroupByAddress extends BlueMeshGroup {
    public BlueMeshGroupByAddress(long groupAddress) {
        super(groupAddress, null, null, null);
    }
}
