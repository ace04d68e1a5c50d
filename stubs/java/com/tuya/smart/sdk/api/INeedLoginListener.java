/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): only the members ch.cec.ircontrol.tuya calls. */
package com.tuya.smart.sdk.api;

import android.content.Context;

public interface INeedLoginListener {
    void onNeedLogin(Context context);
}
