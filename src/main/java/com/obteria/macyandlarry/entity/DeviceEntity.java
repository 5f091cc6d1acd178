/*
 * Device record, filled through setters or its public fields.
 */
package com.obteria.macyandlarry.entity;

/**
 * A classroom PC found on the network.
 */
public class DeviceEntity {
    /**
     * The fields are public, so setters and direct writes share the same state.
     */
    public String uuid;
    public String name;
    public String ip;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
