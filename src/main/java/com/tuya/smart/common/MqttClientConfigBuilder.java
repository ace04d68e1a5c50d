/*
 * Collects the settings for an MQTT client in a fluent builder. Every setter stores its value and
 * returns this builder, so calls can be chained. build() hands the builder to MqttClientImpl,
 * which reads the values back through the getters. Nothing is checked or defaulted here.
 */
package com.tuya.smart.common;

import android.app.Notification;
import android.content.Context;

import com.tuya.sdk.mqttmanager.bean.MqttConfigBean;
import com.tuya.smart.mqtt.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class MqttClientConfigBuilder {

    private Context context;

    /**
     * Plain holders with no defaults, so any reference that is not set reaches the client as null.
     */
    private MqttConfigBean configBean;
    private SessionListener sessionListener;
    private ConnectListener connectListener;
    private MqttTraceHandler traceHandler;
    private IMqttActionListener actionListener;
    private MqttCallback mqttCallback;

    /**
     * Stays 0, and notification stays null, unless set; here both are only stored and returned.
     */
    private int serviceId;
    private Notification notification;

    public Context getContext() {
        return context;
    }

    public MqttClientConfigBuilder setServiceId(int serviceId) {
        this.serviceId = serviceId;
        return this;
    }
    public MqttClientConfigBuilder setNotification(Notification notification) {
        this.notification = notification;
        return this;
    }
    public MqttClientConfigBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public MqttClientConfigBuilder setConfigBean(MqttConfigBean configBean) {
        this.configBean = configBean;
        return this;
    }

    public MqttClientConfigBuilder setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
        return this;
    }

    public MqttClientConfigBuilder setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
        return this;
    }

    public MqttClientConfigBuilder setTraceHandler(MqttTraceHandler traceHandler) {
        this.traceHandler = traceHandler;
        return this;
    }

    public MqttClientConfigBuilder setActionListener(IMqttActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public MqttClientConfigBuilder setMqttCallback(MqttCallback mqttCallback) {
        this.mqttCallback = mqttCallback;
        return this;
    }

    public ConnectListener getConnectListener() {
        return connectListener;
    }

    public IMqttActionListener getActionListener() {
        return actionListener;
    }

    public MqttCallback getMqttCallback() {
        return mqttCallback;
    }

    public MqttConfigBean getConfigBean() {
        return configBean;
    }

    public SessionListener getSessionListener() {
        return sessionListener;
    }

    public MqttTraceHandler getTraceHandler() {
        return traceHandler;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Each call makes a new client from the builder's current values. The builder itself is
     * passed, not a copy of its fields.
     */
    public MqttClient build() {
        return new MqttClientImpl(this);
    }

    public int getServiceId() {
        return serviceId;
    }
}
