/*
 * Factory for gateway activation. Each method returns a new object: the given builder goes
 * straight to the DevActivator or SubDevActivator constructor, and newSearcher builds a GwSearcher
 * with no arguments.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.ITuyaGwActivator;
import com.tuya.smart.home.sdk.api.ITuyaGwSearcher;
import com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;

public class GwActivatorFactory implements ITuyaGwActivator {

    @Override
    public ITuyaActivator newDevActivator(TuyaGwActivatorBuilder tuyaGwActivatorBuilder) {
        return new DevActivator(tuyaGwActivatorBuilder);
    }

    @Override
    public ITuyaGwSearcher newSearcher() {
        return new GwSearcher();
    }

    @Override
    public ITuyaActivator newSubDevActivator(TuyaGwSubDevActivatorBuilder subDevActivatorBuilder) {
        return new SubDevActivator(subDevActivatorBuilder);
    }
}
