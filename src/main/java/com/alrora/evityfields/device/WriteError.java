/*
 * Immutable write-error value with two subclasses that also carry the setting or the flag that
 * failed. Each factory fixes the matching Type.
 */
package com.alrora.evityfields.device;

import dk.dravavia.nfctool.setting.Setting;

public class WriteError {

    public enum Type {
        GenericError,
        Disconnected,
        WriteSettingFailed,
        WriteFlagFailed
    }

    private final Type type;

    /**
     * The constructor is public, so a plain WriteError can carry WriteSettingFailed with no
     * setting attached. Code that needs the setting must test for WriteSettingError, as
     * DeviceCommunicator does, rather than check the Type.
     */
    public WriteError(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public static WriteError genericError() {
        return new WriteError(Type.GenericError);
    }

    public static WriteError disconnected() {
        return new WriteError(Type.Disconnected);
    }

    public static WriteError settingWriteError(dk.dravavia.nfctool.setting.Setting setting) {
        return new WriteSettingError(setting);
    }

    public static WriteError flagWriteError(Flag flag) {
        return new WriteFlagError(flag);
    }

    /**
     * Only settingWriteError can create this, since its constructor is private. DeviceCommunicator
     * uses the attached setting to decide whether an error goes to listeners or to the state
     * machine.
     */
    public static class WriteSettingError extends WriteError {

        private final Setting setting;

        private WriteSettingError(Setting setting) {
            super(Type.WriteSettingFailed);
            this.setting = setting;
        }

        public Setting getSetting() {
            return setting;
        }
    }

    /**
     * Built only through flagWriteError; the Type is always WriteFlagFailed.
     */
    public static class WriteFlagError extends WriteError {

        private final Flag flag;

        private WriteFlagError(Flag flag) {
            super(Type.WriteFlagFailed);

            this.flag = flag;
        }

        public Flag getFlag() {
            return flag;
        }
    }
}
