/*
 * Callback that NfcReader calls with the tag's error code when a read fails.
 */
package dk.dravavia.nfctool.nfc;

public interface ResponseCallback {
    void response(int errorCode);
}
