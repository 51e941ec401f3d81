/*
 * Callback handed an integer result code when parsing fails.
 */
package dk.dravavia.nfctool.nfc;

public interface OnParseError {
    void result(int result);
}
