/*
 * Turns a device Setting into a UiSetting for display. It attaches the validation rules that match
 * the setting's control type and a localized name when its header is known. Unknown headers keep
 * their raw text.
 */
package com.alrora.evityfields.converter;

import com.alrora.evityfields.R;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.ui.model.UiSetting;

import dk.dravavia.nfctool.setting.Setting;

import java.util.ArrayList;
import java.util.List;

public class SettingToUiSettingConverter {

    private static final String TAG = SettingToUiSettingConverter.class.getSimpleName();

    /**
     * The rules are built first, so both branches share them. A header of "IP Address" gets its
     * string resource; any other header, for example "Port", lands in the catch and is passed on
     * as plain text.
     */
    public static UiSetting convert(Setting setting) {

        List<UiSetting.ValidityRule> acceptableValueTypes = getAcceptableValueTypes(setting);
        try {
            int nameStringResId = getNameStringResId(setting.getHeader());
            return new UiSetting(setting, nameStringResId, acceptableValueTypes);
        } catch (IllegalArgumentException ex) {
            Logger.w(TAG, "Header has no string resource mapping " +setting.getHeader() + " using the header text as is. This breaks localization support");
            return new UiSetting(setting, setting.getHeader(), acceptableValueTypes);
        }
    }

    /**
     * IP_FIELD gives [IPV4String], IP_FQDN_FIELD gives [IPV4String, FQDNString], and any other
     * control gives [Unspecified], so the list is never empty.
     */
    private static List<UiSetting.ValidityRule> getAcceptableValueTypes(Setting setting) {
        List<UiSetting.ValidityRule> acceptableValueTypes = new ArrayList<>();
        switch (setting.getControl()) {
            case IP_FIELD:
                acceptableValueTypes.add(UiSetting.ValidityRule.IPV4String);
                break;
            case IP_FQDN_FIELD:
                acceptableValueTypes.add(UiSetting.ValidityRule.IPV4String);
                acceptableValueTypes.add(UiSetting.ValidityRule.FQDNString);
                break;
            default:
                acceptableValueTypes.add(UiSetting.ValidityRule.Unspecified);
                break;
        }

        return acceptableValueTypes;
    }

    /**
     * The match is exact and case-sensitive. A null header makes the string switch throw
     * NullPointerException, which convert does not catch.
     */
    private static int getNameStringResId(String settingHeader) throws IllegalArgumentException{
        switch (settingHeader) {
            case "IP Address":
                return R.string.setting_name_ip_address;
        }

        throw new IllegalArgumentException("No mapping of header to string resource");
    }
}
