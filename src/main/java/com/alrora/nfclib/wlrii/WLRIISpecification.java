/*
 * Constants for the IP-address and DNS settings, grouped by aspect, with one field per setting in
 * each nested type: header text, group, block and byte address, maximum size, offset, metadata
 * word and unit.
 */
package com.alrora.nfclib.wlrii;

import dk.dravavia.nfctool.setting.Control;
import dk.dravavia.nfctool.setting.Type;
import dk.dravavia.nfctool.setting.Unit;

import java.nio.charset.Charset;

public interface WLRIISpecification {
    /**
     * Windows-1252 is a single-byte charset, so a string's encoded length equals its character
     * count; the longest dotted IPv4 text has 15 characters and fits the 16-byte maximum.
     */
    Charset STRING_ENCODING_CHARSET = Charset.forName("Windows-1252");

    int ADDRESSABLE_BLOCK_SIZE = 4;

    interface Header {
        String WLR_IP_ADDRESS = "IP Address";
        String WLR_DNS = "DNS Server";
        String WLR_SUBNET_MASK = "Subnet mask";
        String WLR_DEFAULT_GATEWAY = "Default Gateway";
    }

    interface GroupNumber {
        short WLR_IP_ADDRESS = 1;
        short WLR_DNS = 1;
    }

    interface BlockAddress {
        short WLR_IP_ADDRESS = 155;
        short WLR_DNS = 218;
    }

    /**
     * Each byte address equals (block address + value block offset) × ADDRESSABLE_BLOCK_SIZE, for
     * example (155 + 5) × 4 = 640 and (218 + 5) × 4 = 892.
     */
    interface ByteAddress {
        short WLR_IP_ADDRESS = 640;
        short WLR_DNS = 892;
    }

    interface ValueMaxByteSize {
        short WLR_IP_ADDRESS = 16;
        short WLR_DNS = 16;
    }

    interface ValueBlockOffset {
        short WLR_IP_ADDRESS_OFFSET = 5;
        short WLR_DNS_OFFSET = 5;
    }

    class MetaData {
        /**
         * Both entries build the same word, read-write and visible with the length in bits 8–13; a
         * length of 16 gives 0x5000 before the control and type fields are added.
         */
        static short WLR_IP_ADDRESS (short length) {
            return new MetaDataBuilder()
                    .setReadWrite()
                    .setVisible()
                    .setValueLength((byte) length)
                    .setGUIControlType(Control.IP_FIELD)
                    .setDataType(Type.IPv4)
                    .build();
        }

        static short WLR_DNS (short length) {
            return new MetaDataBuilder()
                    .setReadWrite()
                    .setVisible()
                    .setValueLength((byte) length)
                    .setGUIControlType(Control.IP_FIELD)
                    .setDataType(Type.IPv4)
                    .build();
        }
    }

    interface ValueUnit {
        Unit WLR_IP_ADDRESS = Unit.DIMENSIONLESS;
        Unit WLR_DNS = Unit.DIMENSIONLESS;
    }
}
