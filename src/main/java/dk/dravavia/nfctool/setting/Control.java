/*
 * Lists the input control kinds; each byte equals its ordinal, so Setting.getControl picks one by
 * index from metadata bits 4–7.
 */
package dk.dravavia.nfctool.setting;

public enum Control {
    SWITCH((byte)0x00),
    TEXT_FIELD((byte)0x01),
    IP_FIELD((byte)0x02),
    SLIDER((byte)0x03),
    FLOAT_INPUT((byte)0x04),
    NUMERIC_TEXT_INPUT((byte)0x05),
    IP_FQDN_FIELD((byte)0x06);

    private final byte value;

    Control(byte value) { this.value = value; }

    public byte getValue() { return value; }
}
