/*
 * Base for cipher sessions where each session runs one engine call. initSession stores the
 * algorithm, engine, callback and IV, and passes key, data and IV to the engine along with
 * settings from the subclass. It keeps the engine's result as output and then calls complete().
 */
package com.tuya.smart.common;

public abstract class AbstractCipherSession extends CipherBase {

    protected byte[] iv;

    public AbstractCipherSession() {
    }

    public AbstractCipherSession(String algorithm, CipherOperation.Callback callback, CipherEngine engine) {
        super(algorithm, callback, engine);
    }

    public void initSession(String algorithm,
                            CipherEngine cipherEngine,
                            byte[] key, byte[] data, byte[] iv, CipherOperation.Callback callback) {
        this.algorithm = algorithm;
        this.engine = cipherEngine;
        this.callback = callback;
        this.iv = iv;
        // Padding length, offset and flags are final and always zero, so subclasses can vary only
        // the key length and extra bytes. A null engine fails here with NullPointerException.
        this.output = engine.execute(key, data, iv, getPaddingLength(), getOffset(), getFlags(),
                getKeyLength(), getExtra());
        // complete() is called only after output is assigned, so it sees this call's result.
        complete();
    }

    public void process(byte[] key, byte[] data, byte[] iv) {
        // The current algorithm, engine and callback are reused.
        initSession(algorithm, engine, key, data, iv, callback);
    }

    public abstract byte[] getExtra();

    public abstract int getKeyLength();

    public final int getPaddingLength() {
        return 0;
    }

    public abstract int getIvLength();

    public final int getOffset() {
        return 0;
    }

    public final int getFlags() {
        return 0;
    }
}
