/*
 * The contract for validators, which judge whole values and single characters separately.
 */
package com.alrora.nfclib.ui.inputdecorators;

public abstract class TextValidator {
    public abstract boolean isValidValue(String value);

    public abstract boolean isValidChar(char character);
}
