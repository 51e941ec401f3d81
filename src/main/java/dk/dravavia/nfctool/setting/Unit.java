/*
 * Lists the units a setting can carry, each with a numeric code, and gives each a display symbol
 * through toString. Codes are not contiguous, jumping from 0x0D to 0x1C, so lookup by code goes
 * through a map rather than by ordinal.
 */
package dk.dravavia.nfctool.setting;

import java.util.HashMap;
import java.util.Map;

public enum Unit {
    DIMENSIONLESS((short) 0x00),
    MS((short) 0x01),
    SEC((short) 0x02),
    MIN((short) 0x03),
    H((short) 0x04),
    MM((short) 0x05),
    CM((short) 0x06),
    M((short) 0x07),
    MSEC((short) 0x08),
    KMH((short) 0x09),
    MSEC2((short) 0x0A),
    G((short) 0x0B),
    GRAMS((short) 0x0C),
    KGRAMS((short) 0x0D),
    X((short) 0x1C),
    RETRIES((short) 0x1D),
    CLICKS((short) 0x1E),
    TIMES((short) 0x1F);

    private final short value;
    /**
     * Filled once in the static block from every constant, keyed by code; all codes differ, so no
     * entry overwrites another.
     */
    private static final Map<Short, Unit> map = new HashMap<>();

    static {
        for (Unit unit : Unit.values()) {
            map.put(unit.value, unit);
        }
    }

    Unit(short value)  { this.value = value; }

    public short getValue() { return value; }

    /**
     * Overloads the name-based valueOf(String) with a lookup by code; a code with no constant,
     * such as 0x0E, returns null.
     */
    public static Unit valueOf(short value) {
        return map.get(value);
    }

    @Override
    public String toString() {
        // DIMENSIONLESS has no case and yields an empty string.
        switch(this) {
            case MS:
                return "msec";
            case SEC:
                return "sec";
            case MIN:
                return "min";
            case H:
                return "h";
            case MM:
                return "mm";
            case CM:
                return "cm";
            case M:
                return "m";
            case MSEC:
                return "m/sec";
            case KMH:
                return "km/h";
            case MSEC2:
                // Appends the superscript two character, giving "m/sec²".
                return "m/sec" +  '\u00B2';
            case G:
                return "G";
            case GRAMS:
                return "g";
            case KGRAMS:
                return "kg";
            case X:
                return "x";
            case RETRIES:
                return "retries";
            case CLICKS:
                return "clicks";
            case TIMES:
                return "times";
            default:
                return "";
        }
    }
}
