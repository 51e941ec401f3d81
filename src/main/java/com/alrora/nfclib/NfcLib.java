package com.alrora.nfclib;

/**
 * This class holds the version number of the library.
 */
public class NfcLib {
    /**
     * The library version.
     */
    public static final int VERSION = 10;

}
