/*
 * Result of device registration: the device id plus primary and secondary key and hub URL pairs.
 */
package com.alrora.evityfields.net.onboarding;

import java.io.Serializable;

public class OnboardingConfig implements Serializable {
    public String primaryKey;
    public String primaryIoTHubUrl;
    public String secondaryKey;
    public String secondaryIoTHubUrl;
    public String deviceId;
}
