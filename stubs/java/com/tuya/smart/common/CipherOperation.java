// Stand-in for the vendor SIG-mesh stack's CipherOperation (not served by any registry), written
// from AbstractCipherSession and TuyaSigMeshLocalGroup: one cipher step, whose callback hears when
// its output is ready or that it failed.
package com.tuya.smart.common;

public interface CipherOperation {
    interface Callback {
        void onReady();

        void onFailure(String code, String message);
    }
}
