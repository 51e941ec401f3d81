/*
 * Packs a setting's 16-bit metadata word through chained calls, each of which clears and then sets
 * its own bit field: bit 15 is read-only, bit 14 is visible, bits 8–13 hold the value length, bits
 * 4–7 the control type and bits 0–3 the data type.
 */
package com.alrora.nfclib.wlrii;

import dk.dravavia.nfctool.setting.Control;
import dk.dravavia.nfctool.setting.Type;

public class MetaDataBuilder {

    short metadata = 0;

    MetaDataBuilder setReadWrite() {
        metadata &= ~(1<<(16 - 1));
        return this;
    }

    MetaDataBuilder setReadOnly() {
        metadata |= (1<<(16 - 1));
        return this;
    }

    MetaDataBuilder setVisible() {
        metadata |= (1<<(15 - 1));
        return this;
    }

    MetaDataBuilder setValueLength(byte length) {
        if (length > 63) {
            throw new IllegalArgumentException("The length may not be more than 0b111111 = 63 bytes, parameter length is " + length);
        }
        // The six length bits are cleared before the OR, so a repeated call replaces the old
        // length instead of merging with it; a length of 16 gives 0x1000.
        metadata &= ~(0b111111<<8);
        metadata |= (length<<8);
        return this;
    }

    MetaDataBuilder setGUIControlType(Control type) {
        metadata &= ~(0b1111<<4);
        metadata |= (type.getValue()<<4);
        return this;
    }

    MetaDataBuilder setDataType(Type type) {
        metadata &= ~(0b1111);
        metadata |= type.getValue();
        return this;
    }

    public short build() {
        return metadata;
    }

}
