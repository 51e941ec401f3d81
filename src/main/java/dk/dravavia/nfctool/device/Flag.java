/*
 * The update states, each with a single-byte code of 0, 1 or 2 that getValue returns.
 */
package dk.dravavia.nfctool.device;

public enum Flag {
    NO_UPDATES((byte) 0x00),
    UPDATES_NOT_READ_BY_APP((byte) 0x01),
    UPDATES_READ_BY_APP((byte) 0x02);

    private final byte flag;

    Flag(byte flag) {
        this.flag = flag;
    }

    public byte getValue() {
        return flag;
    }
}
