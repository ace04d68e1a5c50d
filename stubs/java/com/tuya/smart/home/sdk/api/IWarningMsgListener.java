// Stand-in for the Tuya SDK's IWarningMsgListener (device warning listener; not served by any registry); its callers only pass it on.
package com.tuya.smart.home.sdk.api;

public interface IWarningMsgListener {
}
