/*
 * Holds the settings for one publish as a fluent builder. Each setter stores its value and returns
 * this, so calls can be chained, and toPublisher passes the finished options to PublisherImpl. No
 * setter checks its value.
 */
package com.tuya.smart.common;

public class PublishOptions {

    private String version;
    private String gwId;
    private Object data;
    private String label;
    private int priority;
    private int flags;
    private int timeout;
    private int retries;
    /**
     * Starts at -1 rather than 0, so an unset protocol can be told apart from one that was set.
     * The other int options start at 0 and the references at null.
     */
    private int protocol = -1;

    public PublishOptions setProtocol(int protocol) {
        this.protocol = protocol;
        return this;
    }

    public PublishOptions setData(Object data) {
        this.data = data;
        return this;
    }

    public PublishOptions setGwId(String gwId) {
        this.gwId = gwId;
        return this;
    }

    public String getGwId() {
        return gwId;
    }

    public PublishOptions setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public PublishOptions setLabel(String label) {
        this.label = label;
        return this;
    }

    public Object getData() {
        return data;
    }

    public int getProtocol() {
        return protocol;
    }

    public PublishOptions setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public PublishOptions setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public PublishOptions setVersion(String version) {
        this.version = version;
        return this;
    }

    public PublishOptions setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public String getLabel() {
        return label;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getPriority() {
        return priority;
    }

    public int getFlags() {
        return flags;
    }

    public int getRetries() {
        return retries;
    }

    /**
     * Each call creates a new PublisherImpl from this instance.
     */
    public Publisher toPublisher() {
        return new PublisherImpl(this);
    }

}
