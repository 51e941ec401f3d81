/*
 * Runs the onboarding flow in OnboardingActivity end to end, against a StandInDevice tag and the
 * backend from AppTestBase. readDevice writes a serial number into device memory, logs in without
 * a facility and taps the device. writeNetworkSettings then edits the first network field, presses
 * next and taps again; after that the activity registers the device and asks for one more tap to
 * write the configuration. Tests check the outcome in two ways: the cards on screen and the device
 * memory read back. The backend failure flag is shared between tests, so the @After method clears
 * it.
 */
package com.alrora.evityfields.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alrora.evityfields.AppTestBase;
import com.alrora.evityfields.R;
import com.alrora.evityfields.standin.nfc.StandInDevice;
import com.alrora.nfclib.ui.components.DecoratedEditText;

import dk.dravavia.nfctool.device.Flag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class OnboardingDeviceTest extends AppTestBase {

    /**
     * Host name that the written connection string must contain.
     */
    private static final String HUB = "evity-hub.azure-devices.example";
    private StandInDevice device;

    @Before
    public void deviceInReach() throws Exception {
        // Each test gets a fresh device from the data file, so memory written by one test never
        // reaches the next.
        device = new StandInDevice(StandInDevice.DATA_FILE);
    }

    @After
    public void backendWorks() {
        backend.setFailing(false);
    }

    /**
     * Logs in with one organization, skips the facility and taps a device with this serial number.
     */
    private OnboardingActivity readDevice(String serialNumber) throws Exception {
        // The serial number is written before the first tap, so seeing it on the showConfig card
        // proves the read has finished.
        device.writeText(5, 12, serialNumber);
        OnboardingActivity onboarding = onboardWithoutFacility();
        device.tap(onboarding);
        waitFor("device settings", () -> cardShows(onboarding, R.id.showConfig, serialNumber));
        return onboarding;
    }

    /**
     * Collects every DecoratedEditText below view in depth-first child order and searches nested
     * groups. Other views are skipped.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof DecoratedEditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Edits the IP address, presses next and taps again; the register and write-config steps follow.
     */
    private OnboardingActivity writeNetworkSettings(String serialNumber) throws Exception {
        return writeNetworkSettings(readDevice(serialNumber));
    }

    private OnboardingActivity writeNetworkSettings(OnboardingActivity onboarding) throws Exception {
        // Index 0 is the IP address field, going by the value order asserted in
        // tapShowsTheDeviceNetworkSettings.
        fields(onboarding.findViewById(R.id.networkConfig), new ArrayList<>()).get(0).setText("192.168.10.77");
        onboarding.findViewById(R.id.nextButton).performClick();
        // Waits for the write prompt so that the tap below falls in the write step.
        waitFor("write prompt", () -> cardShows(onboarding, R.id.showConfig, onboarding.getString(R.string.onboarding_write_config_scan_device)));
        device.tap(onboarding);
        return onboarding;
    }

    private void waitForWriteConfigPrompt(OnboardingActivity onboarding) {
        waitFor("write config prompt", () -> cardShows(onboarding, R.id.writeConfig,
                onboarding.getString(R.string.onboarding_scan_device_before_onboarding_config_write)));
    }

    @Test
    public void tapShowsTheDeviceNetworkSettings() throws Exception {
        OnboardingActivity onboarding = readDevice("WLR2-JOB4");
        assertTrue(cardShows(onboarding, R.id.showConfig, onboarding.getString(R.string.iotHubStringNotSet)));
        List<String> values = new ArrayList<>();
        for (EditText field : fields(onboarding.findViewById(R.id.networkConfig), new ArrayList<>())) {
            values.add(field.getText().toString());
        }
        // Values follow the depth-first order of fields(). The last one is the DNS server host, as
        // NfcHandlerTest also reads it.
        assertEquals(List.of("192.168.10.20", "255.255.255.0", "192.168.10.1", "dns.care.example"), values);
        assertTrue(cardShows(onboarding, R.id.showConfig, onboarding.getString(R.string.setting_name_ip_address)));
        assertTrue(cardShows(onboarding, R.id.showConfig, "DNS Server"));
        assertFalse(((CheckBox) onboarding.findViewById(R.id.useDhcpCheckbox)).isChecked());
    }

    @Test
    public void editedSettingIsWrittenToTheDeviceAndTheDeviceRegistered() throws Exception {
        OnboardingActivity onboarding = writeNetworkSettings("WLR2-JOB5");
        waitForWriteConfigPrompt(onboarding);
        // The edited address is found at 160, and the subnet value at 181 is unchanged.
        assertEquals("192.168.10.77", device.string(160, 64));
        // The low six bits of the second byte read from 159 must be 13, which is also the number
        // of characters in 192.168.10.77.
        assertEquals(13, device.bytes(159, 2)[1] & 0x3f);
        assertEquals("255.255.255.0", device.string(181, 64));
        assertTrue(cardShows(onboarding, R.id.registerDevice, onboarding.getString(R.string.onboarding_register_device_done_title)));
    }

    @Test
    public void failedRegistrationOffersRetry() throws Exception {
        OnboardingActivity onboarding = readDevice("WLR2-JOB6");
        // The backend fails from before the register step, so that step shows the generic error.
        // Once the failure is cleared, retry goes through and reaches the write prompt.
        backend.setFailing(true);
        writeNetworkSettings(onboarding);
        waitFor("register error", () -> cardShows(onboarding, R.id.registerDevice, onboarding.getString(R.string.net_response_generic_error)));
        backend.setFailing(false);
        onboarding.findViewById(R.id.registerDevice).findViewById(R.id.retry).performClick();
        waitForWriteConfigPrompt(onboarding);
    }

    @Test
    public void alreadyRegisteredDeviceGetsItsOwnMessage() throws Exception {
        logIn("solo");
        // The serial number is registered directly first, so the flow's own registration hits an
        // existing device and must show the dedicated message instead of the generic error.
        assertTrue(app().getBackend().registerDevice("WLR2-TAKEN", "org-north", "WLR2-TAKEN", 0, null, "", "", null).get().isSuccessful());
        OnboardingActivity onboarding = writeNetworkSettings("WLR2-TAKEN");
        waitFor("already registered", () -> cardShows(onboarding, R.id.registerDevice,
                onboarding.getString(R.string.onboarding_cant_register_device_already_registered)));
    }

    @Test
    public void connectionStringIsWrittenAfterALostDeviceIsTappedAgain() throws Exception {
        OnboardingActivity onboarding = writeNetworkSettings("WLR2-JOB7");
        waitForWriteConfigPrompt(onboarding);

        // The device is tapped and then taken out of the field, so the write loses it. The
        // activity's log must record the move to DeviceLostDuringOnboardingConfigWrite, and the
        // write prompt must stay up.
        device.tap(onboarding);
        StandInDevice.bringIntoField(null);
        waitFor("device lost", () -> ShadowLog.getLogsForTag(OnboardingActivity.class.getSimpleName()).stream()
                .anyMatch(log -> log.msg.endsWith("to [DeviceLostDuringOnboardingConfigWrite]")));
        assertTrue(cardShows(onboarding, R.id.writeConfig, onboarding.getString(R.string.onboarding_scan_device_before_onboarding_config_write)));

        // Tapping the same device again completes the write.
        device.tap(onboarding);
        waitFor("done", () -> cardShows(onboarding, R.id.done, onboarding.getString(R.string.onboarding_done_instruction)));
        String connectionString = device.string(1952, 256);
        // The key must be 44 characters from the base64 alphabet. The actual string is the failure
        // message, so a mismatch shows what was written.
        assertTrue(connectionString, connectionString.matches("HostName=" + HUB + ";DeviceId=WLR2-JOB7;SharedAccessKey=[A-Za-z0-9+/=]{44}"));
        // After the write, the fourth byte at offset 0 must equal the UPDATES_NOT_READ_BY_APP flag
        // value.
        assertEquals(Flag.UPDATES_NOT_READ_BY_APP.getValue(), device.bytes(0, 4)[3]);
    }

    @Test
    public void nextDeviceIsOnboardedFromDoneKeepingOrganizationAndFacility() throws Exception {
        OnboardingActivity onboarding = writeNetworkSettings("WLR2-JOB8");
        waitForWriteConfigPrompt(onboarding);
        device.tap(onboarding);
        waitFor("done", () -> cardShows(onboarding, R.id.done, onboarding.getString(R.string.onboarding_done_instruction)));

        // A new device with a different serial number is tapped from the done card. It is read
        // straight away, and the chosen organization and the skipped facility carry over.
        device = new StandInDevice(StandInDevice.DATA_FILE);
        device.writeText(5, 12, "WLR2-JOB8B");
        device.tap(onboarding);
        waitFor("next device", () -> cardShows(onboarding, R.id.showConfig, "WLR2-JOB8B"));
        assertTrue(cardShows(onboarding, R.id.selectOrganization, "North Care"));
        assertTrue(cardShows(onboarding, R.id.selectFacility, onboarding.getString(R.string.onboarding_no_facility_chosen)));
    }
}
