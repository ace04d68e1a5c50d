// Stand-in for the Tuya SDK's MVP BaseModel (not served by any registry): a model bound to a
// context; only the members the in-repo com.tuya files call.
package com.tuya.smart.android.mvp.model;

import android.content.Context;

public abstract class BaseModel {
    protected final Context mContext;

    public BaseModel(Context context) {
        this.mContext = context;
    }

    public abstract void onDestroy();
}
