// Stand-in for the Tuya SDK's ITuyaGwActivator (makes the activators and the searcher of gateway
// pairing; not served by any registry); the members GwActivatorFactory implements.
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;

public interface ITuyaGwActivator {

    ITuyaActivator newDevActivator(TuyaGwActivatorBuilder builder);

    ITuyaGwSearcher newSearcher();

    ITuyaActivator newSubDevActivator(TuyaGwSubDevActivatorBuilder builder);
}
