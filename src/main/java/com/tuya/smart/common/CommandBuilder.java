/*
 * Fluent builder that gathers the fields of a Command: each setter stores one value and returns
 * this for chaining, and build hands the builder itself to the Command constructor, which is
 * expected to read the getters. The data array is copied on the way in and on the way out, so the
 * caller's array and the builder's array do not share changes.
 */
package com.tuya.smart.common;

public class CommandBuilder {

    private String owner;
    private ActionCallbacks.Callback handler;
    private String tag;
    private String label;
    private boolean flag;
    private byte[] data;
    private String name;
    private int type;
    private int sequence;

    public CommandBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public CommandBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public CommandBuilder setFlag(boolean flag) {
        this.flag = flag;
        return this;
    }

    /**
     * Stores a copy, so editing the caller's array after this call does not change the command.
     */
    public CommandBuilder setData(byte[] data) {
        this.data = data.clone();
        return this;
    }

    public CommandBuilder setHandler(ActionCallbacks.Callback callback) {
        this.handler = callback;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public CommandBuilder setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public CommandBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public byte[] getData() {
        return this.data.clone();
    }

    public boolean isFlag() {
        return this.flag;
    }

    public CommandBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public ActionCallbacks.Callback getHandler() {
        return this.handler;
    }

    public CommandBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Each call creates a new Command from the current values, so one builder can produce several
     * commands.
     */
    public Command build() {
        return new Command(this);
    }

    public int getSequence() {
        return this.sequence;
    }

    public String getTag() {
        return this.tag;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * An unset owner is reported as an empty string instead of null.
     */
    public String getOwner() {
        return this.owner == null ? "" : this.owner;
    }
}
