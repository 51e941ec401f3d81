package com.alrora.evityfields.standin.nfc;

import android.nfc.TagLostException;
import android.nfc.tech.NfcV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Stand-in for the NFC radio: a Robolectric shadow of NfcV that hands each ISO 15693 frame to the
 * stand-in device in the field, and loses the tag when there is none. Registered for every
 * Robolectric run in robolectric.properties.
 */
@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {

    @Implementation
    protected byte[] transceive(byte[] frame) throws IOException {
        StandInDevice device = StandInDevice.inField();
        if (device == null) {
            throw new TagLostException("No device in the field");
        }
        return device.answer(frame);
    }
}
