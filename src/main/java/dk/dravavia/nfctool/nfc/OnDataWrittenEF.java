/*
 * Callback reporting the written text, which kind of write it was, and its result.
 */
package dk.dravavia.nfctool.nfc;

public interface OnDataWrittenEF {

    public enum WRITE_TYPE {
        IOT_CON,
        IP_SILENT,
        IP_MSG,
        PWD
    }

    void result(String data, WRITE_TYPE writeType, int result);
}
