// Stand-in for the vendor SIG-mesh stack's CipherBase (not served by any registry), written from
// AbstractCipherSession: a cipher step run by a CipherEngine, its output and its callback.
package com.tuya.smart.common;

public abstract class CipherBase implements CipherOperation {
    protected String algorithm;
    protected CipherEngine engine;
    protected CipherOperation.Callback callback;
    protected byte[] output;

    public CipherBase() {
    }

    public CipherBase(String algorithm, CipherOperation.Callback callback, CipherEngine engine) {
        this.algorithm = algorithm;
        this.callback = callback;
        this.engine = engine;
    }

    /** Tells the callback that the output is ready, or that the engine gave none. */
    protected void complete() {
        if (callback == null) {
            return;
        }
        if (output != null) {
            callback.onReady();
        } else {
            callback.onFailure("cipher_fail", algorithm + " gave no output");
        }
    }
}
