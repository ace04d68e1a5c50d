// Missing from the first commit; written from its only caller (ConfigBuilder.build): the
// configuration job the builder's values describe.
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.config.IConfig;

public class ConfigImpl implements IConfig {
    final ConfigBuilder builder;

    public ConfigImpl(ConfigBuilder builder) {
        this.builder = builder;
    }
}
