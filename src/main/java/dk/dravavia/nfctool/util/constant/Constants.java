/*
 * Groups fixed numbers for the tag memory layout: start addresses and block counts for device
 * data, network addresses, setting groups and settings, offsets inside a setting record, plus a
 * request code and a string key.
 */
package dk.dravavia.nfctool.util.constant;

public class Constants {

    public static final int REQUEST_UPDATE_CONFIG_FLAG = 1;

    public static final String EDIT_SETTING = "editSetting";

    // Receiver properties
    public static final short DEVICE_WLR_UID_BLOCK_START = (short) 0x07E4;
    public static final byte DEVICE_WLR_UID_BLOCK_SIZE = (byte) 0x04;
    public static final byte DEVICE_BLOCK_START = (byte) 0x00;
    public static final byte DEVICE_BLOCK_SIZE = (byte) 0x0B;

    // WLR IP address properties
    public static final short WLR_NW_IP_BLOCK_START = (short) 0x00A0;
    /**
     * The four network address starts lie 0x15 (21) blocks apart, the same count as
     * SETTING_BLOCK_SIZE.
     */
    public static final short WLR_NW_MASK_BLOCK_START = (short)0x00B5;
    public static final short WLR_NW_GATEWAY_BLOCK_START = (short) 0x00CA;
    public static final short WLR_NW_DNS_BLOCK_START = (short)0x00DF;
    public static final byte WLR_NW_BLOCK_SIZE = (byte) 0x04;

    // Block address properties
    public static final byte GROUP_BLOCK_SIZE = (byte) 0x09;
    public static final byte GROUP_BLOCK_START = (byte) 0x0B;
    /**
     * 36 bytes equals 9 blocks of 4 bytes each.
     */
    public static final byte GROUP_BLOCK_SIZE_IN_BYTES = (byte) 0x24;
    public static final byte SETTING_BLOCK_SIZE = (byte) 0x15;
    /**
     * 84 bytes equals 21 blocks of 4 bytes each.
     */
    public static final byte SETTING_BLOCK_SIZE_IN_BYTES = (byte) 0x54;
    public static final short SETTING_BLOCK_START = (short) 0x9B;

    public static final short IOTHUB_CON_STR_VALID = (short) 0x079d;
    public static final short IOTHUB_CON_STRING_START = (short) 0x07a0;

    public static final byte SETTING_VALUE_OFFSET = (byte) 0x05;
    public static final byte SETTING_META_OFFSET = (byte) 0x04;
    public static final byte SETTING_VALUE_BLOCK_SIZE = (byte) 0x04;
    public static final byte SETTING_VALUE_STRING_BLOCK_SIZE = (byte) 0x10;
    public static final byte IOTHUB_CON_STRING_BLOCK_SIZE = (byte) 0x40;

    public static final short IOTHUB_CON_STR_VALID_VALUE = (short) 0x0001;
}
