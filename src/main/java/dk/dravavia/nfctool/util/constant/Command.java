/*
 * Byte constants for NFC command codes (present password, read block, write block) and the
 * IC_MFG_CODE value.
 */
package dk.dravavia.nfctool.util.constant;

public class Command {
    public static final byte IC_MFG_CODE = 0x02;

    public static final byte CMD_PRESENT_PWD = (byte) 0XB3;
    public static final byte CMD_READ_BLOCK = 0x20;
    public static final byte CMD_WRITE_BLOCK = 0x21;
}
