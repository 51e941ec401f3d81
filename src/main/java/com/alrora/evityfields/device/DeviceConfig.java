/*
 * Base for device configurations, holding just an id that is fixed at construction.
 */
package com.alrora.evityfields.device;

public abstract class DeviceConfig {

    private final String id;

    public DeviceConfig(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
