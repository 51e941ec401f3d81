/*
 * Serializable onboarding state holding the device's UI settings list and its device info, which
 * callers set and read. config is public and starts as null.
 */
package com.alrora.evityfields.onboarding;

import com.alrora.evityfields.ui.model.UiSetting;

import dk.dravavia.nfctool.device.Device;

import java.io.Serializable;
import java.util.List;

public class OnboardingModel implements Serializable {
    public List<UiSetting> config = null;

    private Device deviceInfo;

    public void setSettings(List<UiSetting> config) {
        this.config = config;
    }

    public List<UiSetting> getConfig() {
        return config;
    }

    /**
     * Throws NullPointerException until setDeviceInfo has been given a device, and getSerialNumber
     * has the same precondition.
     */
    public String getWlrUID() {
        return deviceInfo.getWlrUID();
    }

    public String getSerialNumber() {
        return deviceInfo.getSerialNumber();
    }

    public Device getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(Device deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
