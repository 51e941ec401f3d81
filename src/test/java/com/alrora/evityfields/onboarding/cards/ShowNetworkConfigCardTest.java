/*
 * Tests ShowNetworkConfigCard on its own under Robolectric. Each test feeds it an OnboardingModel
 * built from Setting objects (through SettingToUiSettingConverter) and a Device holding a
 * connection string. show() calls onConfigRetrieved and returns the list the card reports as its
 * current network config. That lets a test check both the UI fields and the Setting values the
 * card edits. The same card instance is used throughout a test, so a second show() refreshes it.
 */
package com.alrora.evityfields.onboarding.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrora.evityfields.R;
import com.alrora.evityfields.converter.SettingToUiSettingConverter;
import com.alrora.evityfields.onboarding.OnboardingModel;
import com.alrora.evityfields.ui.model.UiSetting;

import dk.dravavia.nfctool.device.Device;
import dk.dravavia.nfctool.setting.Setting;
import dk.dravavia.nfctool.setting.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowNetworkConfigCardTest {

    /**
     * The card is built in an AppTheme context so that its views can resolve the theme's
     * attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final ShowNetworkConfigCard card = new ShowNetworkConfigCard(context, null);

    private static Setting ip(int address, String value) {
        Setting setting = new Setting();
        setting.setAddress((short) address);
        setting.setHeader("IP Address");
        setting.setGroup((short) 1);
        setting.setUnit(Unit.DIMENSIONLESS);
        setting.setMetaData((short) (Setting.VISIBILITY_MASK | value.length() << 8 | 0x21));
        setting.setValue(value);
        return setting;
    }

    private List<Setting> show(String connectionString, Setting... settings) {
        List<UiSetting> uiSettings = new ArrayList<>();
        for (Setting setting : settings) {
            uiSettings.add(SettingToUiSettingConverter.convert(setting));
        }
        Device device = new Device();
        device.setSerialNumber("WLR2-1");
        device.setIotConStr(connectionString);
        OnboardingModel model = new OnboardingModel();
        model.setSettings(uiSettings);
        model.setDeviceInfo(device);
        card.onConfigRetrieved(model);
        return card.getCurrentNetworkConfig();
    }

    private EditText field(int index) {
        // Each row of networkConfig is a LinearLayout whose second child is the text field.
        return (EditText) ((LinearLayout) ((LinearLayout) card.findViewById(R.id.networkConfig)).getChildAt(index)).getChildAt(1);
    }

    @Test
    public void dhcpClearsTheAddressFieldsAndRestoresThemWhenTurnedOff() {
        List<Setting> settings = show("", ip(155, "192.168.1.2"), ip(176, "255.255.255.0"));
        CheckBox dhcp = card.findViewById(R.id.useDhcpCheckbox);
        assertFalse(dhcp.isChecked());

        dhcp.setChecked(true);
        assertEquals("0.0.0.0", field(1).getText().toString());
        assertEquals("0.0.0.0", settings.get(0).getValue());

        // Turning DHCP off brings back the earlier values, in the fields and in the returned
        // Setting objects alike.
        dhcp.setChecked(false);
        assertEquals("192.168.1.2", field(0).getText().toString());
        assertEquals("255.255.255.0", settings.get(1).getValue());

        show("", ip(155, "0.0.0.0"), ip(176, "0.0.0.0"));
        assertTrue("all addresses cleared reads as DHCP", dhcp.isChecked());
    }

    @Test
    public void iotHubHostIsReadFromTheConnectionString() {
        TextView host = card.findViewById(R.id.iotHubHostname);
        // The shown host is the HostName part up to the semicolon. An empty connection string
        // shows the not-set text instead.
        show("HostName=hub.example;DeviceId=WLR2-1;SharedAccessKey=a2V5", ip(155, "10.0.0.1"));
        assertEquals("hub.example", host.getText().toString());
        show("", ip(155, "10.0.0.1"));
        assertEquals(context.getString(R.string.iotHubStringNotSet), host.getText().toString());
    }

    @Test
    public void aCardThatHasItsConfigShowsItWhenActiveAgain() {
        show("", ip(155, "10.0.0.1"));
        // Calling onActive after the config has arrived must leave the parent of the id view
        // visible.
        card.onActive();
        assertEquals(View.VISIBLE, ((View) card.findViewById(R.id.id).getParent()).getVisibility());
    }
}
