package com.alrora.nfclib.ui.inputdecorators;

public class IPV4TextValidator extends TextValidator {

    private char[] allowedChars = "01234567890.".toCharArray();

    /**
     * IP validation method
     *
     * @param value The IP address to validate
     * @return True if 4 segments are found and all segments are between 0 and 255, false otherwise
     */
    public boolean isValidValue(String value) {
        // Any failure, including a null value, yields false.
        try {
            // The -1 keeps trailing empty groups, so a trailing dot makes a fifth group.
            String[] groups = value.split("\\.", -1);

            // Exactly four dot-separated groups are required.
            boolean isValid = groups.length == 4;
            for (int i = 0; i < groups.length && isValid; i++) {
                String group = groups[i];

                isValid = isValid && isValidGroup(group);
            }

            return isValid;
        }
        catch (Throwable e) {
            return false;
        }
    }

    private boolean isValidGroup(String group) {
        boolean isValid;
        try {
            // Leading zeros pass: "010" parses as 10.
            int val = Integer.parseInt(group);

            isValid = val >= 0 && val <= 255;

        } catch (NumberFormatException e) {
            isValid = false;
        }

        return isValid;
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
