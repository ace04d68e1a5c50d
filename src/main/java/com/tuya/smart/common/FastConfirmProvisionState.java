/*
 * Wraps a mesh access message as a model state with model id 0xC6, leaving payload parsing to the
 * parent class and writing only its value to a parcel.
 */
package com.tuya.smart.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

public class FastConfirmProvisionState extends ModelState implements Parcelable {


    public FastConfirmProvisionState(AccessMessage accessMessage,int unicastAddress) {
        super(accessMessage,unicastAddress);
    }

    @Override
    public void parseMessage() {
        super.parseMessage();
    }

    private static final String NAME="FastConfirmProvisionState";
    private static final int MODEL_ID=0xC6;

    @Override
    public int getModelId() {
        return MODEL_ID;
    }

    @Override
    public int describeContents() {
        // Zero reports that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the value field goes into the parcel, not the message or unicast address.
        dest.writeValue(value);
    }
}
