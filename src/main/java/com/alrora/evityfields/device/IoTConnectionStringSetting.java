package com.alrora.evityfields.device;

import dk.dravavia.nfctool.setting.Setting;

/**
 * The value can be set only through the constructor. That constructor calls super.setValue
 * directly, because the overridden setValue always throws IllegalStateException.
 */
public class IoTConnectionStringSetting extends Setting {

    public IoTConnectionStringSetting(String connectionString) {
        super.setValue(connectionString);
    }

    @Deprecated
    public void setValue(Object value) {
        /*
         * This should be deprecated when extending the setting, to disallow use of the super.setValue().
         */
        throw new IllegalStateException("You may not use the " + IoTConnectionStringSetting.class.getSimpleName() + " class to write the IoTConnectionStringSetting");
    }
}
