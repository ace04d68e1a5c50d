// Missing from the first commit; written from its only caller (MqttClientConfigBuilder.build): the
// client keeps the builder it was made from and reads its settings from it.
package com.tuya.smart.common;

public class MqttClientImpl implements MqttClient {

    /**
     * The builder is kept by reference, not copied. Any change made to it after the client is
     * built is visible through this field.
     */
    private final MqttClientConfigBuilder builder;

    public MqttClientImpl(MqttClientConfigBuilder builder) {
        this.builder = builder;
    }
}
