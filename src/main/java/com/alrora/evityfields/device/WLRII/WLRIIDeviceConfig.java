/*
 * Holds the result of reading a WLRII device, namely its UI settings and device info, and passes
 * the device's serial number to the DeviceConfig base.
 */
package com.alrora.evityfields.device.WLRII;

import com.alrora.evityfields.device.DeviceConfig;
import com.alrora.evityfields.ui.model.UiSetting;

import dk.dravavia.nfctool.device.Device;

import java.util.List;

public class WLRIIDeviceConfig extends DeviceConfig {
        private List<UiSetting> settings;
        private Device deviceInfo;

        /**
         * deviceInfo must not be null, since its serial number is read before anything is stored;
         * getConfig checks for this before building one.
         */
        public WLRIIDeviceConfig(List<UiSetting> settings, Device deviceInfo) {
                super(deviceInfo.getSerialNumber());
                this.settings = settings;
                this.deviceInfo = deviceInfo;
        }

        public List<UiSetting> getSettings() {
                return settings;
        }

        public Device getDeviceInfo() {
                return deviceInfo;
        }
}
