/*
 * Generic callback handed the model object that parsing produced.
 */
package dk.dravavia.nfctool.nfc;

public interface OnModelParsed<T> {
    void result(T model);
}
