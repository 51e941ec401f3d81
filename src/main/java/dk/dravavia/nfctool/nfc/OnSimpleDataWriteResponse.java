/*
 * Callback reporting the block index written and its one-byte status.
 */
package dk.dravavia.nfctool.nfc;

public interface OnSimpleDataWriteResponse {
    void response(int blockIndex, byte result);
}
