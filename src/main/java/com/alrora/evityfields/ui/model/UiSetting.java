/*
 * Wraps a raw Setting with the label shown for it and the validity rules its input may be checked
 * against. Each instance carries exactly one label form: a string resource id, with the plain
 * string null, or a plain string, with the id set to -1. Callers must check which getter holds the
 * value.
 */
package com.alrora.evityfields.ui.model;

import dk.dravavia.nfctool.setting.Setting;
import dk.dravavia.nfctool.setting.Type;

import java.util.List;

public class UiSetting {

    /**
     * Kinds of checks that a value for this setting can be held to.
     */
    public enum ValidityRule {
        Amount,
        Value,
        Windows1252String,
        IPV4String,
        FQDNString,
        Unspecified
    }

    private final Setting setting;
    private final int nameStringResId;
    private final String nameString;

    /**
     * Stored as passed, so this object shares the caller's list.
     */
    private final List<ValidityRule> acceptableValidityRules;

    public UiSetting(Setting setting, int nameStringResId,  List<ValidityRule> acceptableValidityRules) {
        this.setting = setting;
        this.nameStringResId = nameStringResId;
        this.nameString = null;
        this.acceptableValidityRules = acceptableValidityRules;
    }

    public UiSetting(Setting setting, String nameString, List<ValidityRule> acceptableValidityRules) {
        this.setting = setting;
        // -1 marks that no resource id was given.
        this.nameStringResId = -1;
        this.nameString = nameString;
        this.acceptableValidityRules = acceptableValidityRules;
    }

    public List<ValidityRule> getValidityRules() {
        return acceptableValidityRules;
    }

    public Type getDataType() {
        return setting.getType();
    }

    /**
     * Returns -1 if a plain String was provided in the constructor
     */
    public int getHintStringResId() {
        return nameStringResId;
    }

    /**
     * Returns null if a String-resource id was provided in the constructor
     */
    public String getHintHardcodedString() {
        return nameString;
    }

    /**
     * Access to the underlying raw Setting object
     */
    public Setting getRawSetting() {
        return setting;
    }

    @Override
    public String toString() {
        // The address prints as four zero-padded hex digits, so 26 gives 0x001a; a null setting
        // prints fixed text instead.
        return setting != null ? String.format("Header:'%s' Address:'0x%04x' ", setting.getHeader(), setting.getAddress()) : "no setting values";
    }
}
