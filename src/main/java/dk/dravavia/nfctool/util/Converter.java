package dk.dravavia.nfctool.util;

import java.util.Locale;

/**
 * Class is used to convert data between user readable information and bare bytes
 * which are used for communication.
 */
public class Converter {

    /**
     * Returns a byte array as a nicely formatted string.
     *
     * @param bytes Byte array
     * @return String value
     */
    public static String byteToHex(byte[] bytes) {
        // The separator is empty before the first byte, so {1, -85} gives "0x01 - 0xab". An empty
        // array gives "".
        StringBuilder sb = new StringBuilder();
        String separator = "";
        for (byte b : bytes) {
            sb.append(separator);
            // Negative bytes format unsigned, so -1 prints as "0xff".
            sb.append(String.format("0x%02x", b));
            separator = " - ";
        }
        return sb.toString();
    }

    /**
     * Converts a byte to an unsigned integer value.
     *
     * @param obj Value as object
     * @return Unsigned byte value as short
     */
    public static short byteAsShort(Object obj) { return (short)((byte) obj & 0x00ff); }

    /**
     * Converts an unsigned short to an unsigned integer value.
     *
     * @param obj Value as object
     * @return Unsigned short value as an int
     */
    public static int shortAsInt(Object obj) { return (short) obj & 0x0000ffff; }

    /**
     * Converts an unsigned integer to an unsigned long value.
     *
     * @param obj Value as object
     * @return Unsigned int value as a long
     */
    public static long intAsLong(Object obj) { return (int) obj &  0xffffffffL; }

    /**
     * Formats the address parts to an IP address in normal decimal dotted format, IPv4.
     * Missing or empty parts become "0".
     *
     * @param bytes Address parts
     * @return Formatted IPv4 address
     */
    public static String serializeIp(String[] bytes) {
        String one = bytes.length > 0 ? bytes[0] : "";
        String two = bytes.length > 1 ? bytes[1] : "";
        String three = bytes.length > 2 ? bytes[2] : "";
        String four = bytes.length > 3 ? bytes[3] : "";

        one = one.equals("") ? "0" : one;
        two = two.equals("") ? "0" : two;
        three = three.equals("") ? "0" : three;
        four = four.equals("") ? "0" : four;

        return String.format(Locale.getDefault(), "%s.%s.%s.%s",
                one, two, three, four);
    }
}
