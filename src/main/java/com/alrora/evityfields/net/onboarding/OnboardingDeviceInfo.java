/*
 * Body for the device onboarding call. It holds the device's descriptive fields and type, plus an
 * optional facility relation.
 */
package com.alrora.evityfields.net.onboarding;

import java.io.Serializable;

public class OnboardingDeviceInfo implements Serializable {
    public Device device;
    public RelationItemDetailDto atFacility;

    public static class Device {
        public String name;
        public String description;
        public String deviceId;
        public String serialNumber;
        public DeviceType deviceType;

        public static class DeviceType {
            public int systemDeviceType;
        }
    }

    public static class RelationItemDetailDto {
        public String entityId;
        public String relationItemTypeId;
        /**
         * The dispatcher sets only entityId, so relationItemTypeId stays null and sortOrder keeps
         * 0.
         */
        public int sortOrder = 0;
    }
}
