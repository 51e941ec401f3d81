/*
 * Lists the value types a setting can hold; each byte equals its ordinal, so Setting.getType
 * selects one from metadata bits 0–3.
 */
package dk.dravavia.nfctool.setting;

public enum Type {
    STRING((byte)0x00),
    IPv4((byte)0x01),
    UBYTE((byte)0x02),
    USHORT((byte)0x03),
    UINT((byte)0x04),
    FLOAT((byte)0x05),
    BYTE((byte)0x06),
    SHORT((byte)0x07),
    INT((byte)0x08),
    BOOLEAN((byte)0x09);

    private final byte value;

    Type(byte value) { this.value = value; }

    public byte getValue() { return value; }
}
