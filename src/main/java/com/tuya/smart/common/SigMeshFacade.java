/*
 * Singleton MeshClient that forwards every call unchanged to one private MeshOperator. Connection
 * state, sends and status all live in that single operator. getInstance is package-private, so
 * only classes in this package can reach the facade.
 */
package com.tuya.smart.common;

import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.SigMeshBean;

public final class SigMeshFacade implements MeshClient {

    public interface Callback {
        void onKeyValueReceived(String key, String value);

        void onBeanReceived(TuyaSigMeshBean bean);
    }

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final SigMeshFacade INSTANCE = new SigMeshFacade();

    /**
     * INSTANCE is the only facade, so every caller shares this one operator and its state.
     */
    private final MeshOperator delegate = new MeshOperator();

    private SigMeshFacade() {
    }

    static SigMeshFacade getInstance() {
        return INSTANCE;
    }

    @Override
    public void connect() {
        delegate.connect();
    }

    @Override
    public void send(SigMeshBean bean, long timeOut, Callback callback) {
        delegate.send(bean, timeOut, callback);
    }

    @Override
    public void send(SigMeshBean bean, Callback callback) {
        delegate.send(bean, callback);
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public MeshClientStatusEnum getStatus() {
        return delegate.getStatus();
    }

    @Override
    public void close() {
        delegate.close();
    }

    public String getMeshId() {
        return delegate.getMeshId();
    }

    public String getDebugInfo() {
        return delegate.getDebugInfo();
    }
}
