/*
 * Value object for a numeric device flag. equals and hashCode use only the id, so two new
 * Flag(SETTINGS_UPDATED) instances are equal and hash alike.
 */
package com.alrora.evityfields.device;

public class Flag {

    public final static int SETTINGS_UPDATED  = 1;
    private int flagId;

    public Flag(int flagId) {
        this.flagId = flagId;
    }

    public int getId() { return flagId; }

    @Override
    public boolean equals(Object object) {
        return object instanceof Flag && ((Flag) object).flagId == flagId;
    }

    @Override
    public int hashCode() {
        return 17 + flagId;
    }
}
