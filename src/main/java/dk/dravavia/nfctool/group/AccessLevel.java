/*
 * Pairs each access level with the single byte value it stands for: ALL is 0, RESTRICTED is 1.
 */
package dk.dravavia.nfctool.group;

public enum AccessLevel {
    ALL((byte) 0),
    RESTRICTED((byte) 1);

    private final byte accessLevelValue;

    AccessLevel(byte value) {
        this.accessLevelValue = value;
    }

    public byte getAccessLevelValue() {
        return this.accessLevelValue;
    }
}
