/*
 * Gives IResultCallback empty defaults, so subclasses override only the outcome they need.
 */
package ch.cec.ircontrol.tuya;

import com.tuya.smart.sdk.api.IResultCallback;

public abstract class BaseTuyaCallback implements IResultCallback {

    @Override
    public void onError(String code, String error) {

    }

    @Override
    public void onSuccess() {

    }

}
