// Stand-in for the Tuya SDK's IGroupListener (hears a device group's changes; not served by any
// registry). None of its members is called by the in-repo com.tuya files.
package com.tuya.smart.sdk.api;

public interface IGroupListener {
}
