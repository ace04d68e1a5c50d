/*
 * Holds exactly two bytes and passes them through an Android Parcel as one byte array, which
 * CREATOR turns back into a pair through the Parcel constructor.
 */
package com.tuya.smart.common;

import android.os.Parcel;
import android.os.Parcelable;

public class BytePair implements Parcelable {

    /**
     * The reference is final, but the contents can still be changed through getBytes.
     */
    final byte[] bytes = new byte[2];

    public BytePair(byte a, byte b) {
        bytes[0] = a;
        bytes[1] = b;
    }

    protected BytePair(Parcel in) {
        byte[] b = in.createByteArray();
        // A null array leaves both bytes zero; an array shorter than two throws
        // ArrayIndexOutOfBoundsException.
        if (b != null) {
            bytes[0] = b[0];
            bytes[1] = b[1];
        }
    }

    public static final Creator<BytePair> CREATOR = new Creator<BytePair>() {
        @Override
        public BytePair createFromParcel(Parcel in) {
            return new BytePair(in);
        }

        @Override
        public BytePair[] newArray(int size) {
            return new BytePair[size];
        }
    };

    public byte[] getBytes() {
        // Returns the internal array itself, so a caller's writes change this pair.
        return bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }
}
