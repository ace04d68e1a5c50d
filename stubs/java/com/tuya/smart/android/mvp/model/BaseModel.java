// Stand-in for the Tuya SDK's MVP BaseModel (not served by any registry): a model bound to a
// context; only the members the in-repo com.tuya files call.
package com.tuya.smart.android.mvp.model;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;

public abstract class BaseModel {
    protected final Context mContext;

    public BaseModel(Context context) {
        this.mContext = context;
    }

    /** A model that also posts to its owner through the given handler. */
    public BaseModel(Context context, SafeHandler handler) {
        this(context);
        this.mHandler = handler;
    }

    protected SafeHandler mHandler;

    public abstract void onDestroy();
}
