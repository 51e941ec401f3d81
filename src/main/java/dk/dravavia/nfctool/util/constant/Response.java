/*
 * Byte codes for outcomes of tag operations: 0x00 success, 0x01 a generic error, a 0x10–0x15 group
 * for block states, a 0x27–0x2D group for update, write, read, tag-loss, encoding and data-format
 * failures, and 0xFF.
 */
package dk.dravavia.nfctool.util.constant;

/**
 * Class is used to interpret response codes from NFC tag/transceiver.
 */
public class Response {
    public static final byte ERROR = (byte) 0x01;
    public static final byte SUCCESSFUL = (byte) 0x00;
    public static final byte BLOCK_NOT_AVAILABLE = (byte) 0x10;
    public static final byte UNKNOWN = (byte) 0x0F;
    /**
     * 0xFF is -1 as a signed Java byte.
     */
    public static final byte UNKNOWN_ERROR = (byte) 0xFF;
    public static final byte BLOCK_IS_LOCKED = (byte) 0x12;
    public static final byte BLOCK_NOT_SUCCESSFULLY_PROGRAMMED = (byte) 0x13;
    public static final byte BLOCK_IS_READ_PROTECTED = (byte) 0x15;
    public static final byte FLAG_UPDATE_FAIL  = (byte) 0x28;
    public static final byte TEXT_LENGTH_UPDATE_FAIL  = (byte) 0x27;
    public static final byte WRITE_FAIL = (byte) 0x29;
    public static final byte READ_FAIL = (byte) 0x2A;
    public static final byte TAG_LOST = (byte) 0x2B;
    public static final byte UNSUPPORTED_ENCODING = (byte) 0x2C;
    public static final byte MALFORMED_DATA = (byte) 0x2D;
}
