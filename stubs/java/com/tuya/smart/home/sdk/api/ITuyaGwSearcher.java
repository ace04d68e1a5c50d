// Stand-in for the Tuya SDK's ITuyaGwSearcher (a search for gateways; not served by any
// registry). No in-repo file calls a member of it, so it declares none.
package com.tuya.smart.home.sdk.api;

public interface ITuyaGwSearcher {
}
