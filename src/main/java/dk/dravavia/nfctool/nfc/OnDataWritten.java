/*
 * Callback receiving a setting and the integer result of writing it.
 */
package dk.dravavia.nfctool.nfc;

import dk.dravavia.nfctool.setting.Setting;

public interface OnDataWritten {
    void result(Setting setting, int result);
}
