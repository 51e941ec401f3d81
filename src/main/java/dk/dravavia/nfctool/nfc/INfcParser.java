/*
 * Converts between raw tag response bytes and device, group and setting objects, in both
 * directions.
 */
package dk.dravavia.nfctool.nfc;

import dk.dravavia.nfctool.device.Device;
import dk.dravavia.nfctool.group.Group;
import dk.dravavia.nfctool.setting.Setting;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.DataFormatException;

interface INfcParser {
    Device parseDevice(byte[] response) throws UnsupportedEncodingException;
    List<Group> parseGroups(byte[] response, int groups) throws UnsupportedEncodingException;
    /**
     * NfcHandler reports a DataFormatException from here as malformed data.
     */
    List<Setting> parseSettings(byte[] response, int settings) throws UnsupportedEncodingException, DataFormatException;
    byte[] serializeSetting(Setting setting) throws UnsupportedEncodingException;
    byte[] serializeTag(byte version, short id);
    /**
     * NfcHandler writes the result as one block at the setting's address plus the metadata offset.
     */
    byte[] serializeMetaData(Setting setting, byte length);
}
