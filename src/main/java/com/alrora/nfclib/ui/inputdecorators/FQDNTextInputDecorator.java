/*
 * Validates domain names in two ways: characters are checked against an allowed set, and the whole
 * value is checked against one pattern.
 */
package com.alrora.nfclib.ui.inputdecorators;

/**
 * Validator for FQDN (Fully Qualified Domain Name).
 */
public class FQDNTextInputDecorator extends TextValidator {

    /**
     * The whole text must be 4 to 49 characters long, and each label must end in a dot and use
     * letters, digits or inner hyphens; the final label is 2 to 46 letters, so "a.bc" passes.
     */
    private String REGEX_FQDN = "(?=^.{4,49}$)(^((?!-)[a-zA-Z0-9-]{1,46}(?<!-)\\.)+[a-zA-Z]{2,46}$)";
    private char[] allowedChars = "abcdefghijklmnopqrstuvwxyz.0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-".toCharArray();

    @Override
    public boolean isValidValue(String value) {
        return value.matches(REGEX_FQDN); // matches entire value
    }

    @Override
    public boolean isValidChar(char character) {
        for (char c : allowedChars) {
            if (character == c) {
                return true;
            }
        }

        return false;
    }
}
