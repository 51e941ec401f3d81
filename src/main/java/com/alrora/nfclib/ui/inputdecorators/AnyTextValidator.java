/*
 * Accepts every value and every character, so a field using it places no restriction on input.
 */
package com.alrora.nfclib.ui.inputdecorators;

public class AnyTextValidator extends TextValidator {

    @Override
    public boolean isValidValue(String value) {
        return true;
    }

    @Override
    public boolean isValidChar(char character) {
        return true;
    }
}
