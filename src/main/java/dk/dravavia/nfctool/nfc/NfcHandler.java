package dk.dravavia.nfctool.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import dk.dravavia.nfctool.device.Device;
import dk.dravavia.nfctool.group.Group;
import dk.dravavia.nfctool.setting.Setting;
import dk.dravavia.nfctool.setting.Type;
import dk.dravavia.nfctool.util.constant.Constants;
import dk.dravavia.nfctool.util.constant.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * The helper class wrapping NFC operations (main thread) and passes them off to
 * worker threads running in the background.
 *
 * Apps requiring NFC functionality must instantiate the class and set the
 * Activity.
 * This is in order to register the foreground filters and creating pending
 * intents corresponding to the activity.
 *
 * Please note that the following methods need to be called from onResume and
 * onPause methods of the Activity respectively.
 *
 * @see #enableForegroundDispatch()
 * @see #disableForegroundDispatch()
 *
 */
//@formatter:off
public class NfcHandler
{
    /**
     * Used in a call to {@link #readDevice(APP_READER)}
     */
    public enum APP_READER {EF, NT }

    /**
     * This also names the background thread created in the constructor.
     */
    private static final String TAG = NfcHandler.class.getSimpleName();
    private Activity activity;
    private NfcAdapter nfcAdapter;
    private NfcReader nfcReader;
    private NfcWriter nfcWriter;
    private INfcParser nfcParser;
    private Device device;
    private OnDataWritten onDataWritten;
    private OnDataWrittenEF onDataWrittenEF;
    private OnSimpleDataWriteResponse onSimpleDataWriteResponse;
    private OnModelParsed<Device> deviceParseCompleted;
    private OnParseError onParseError;
    private ResponseCallback responseCallback;
    /**
     * Every posted task runs in order on the single NfcHandler thread, so tag reads and writes
     * never overlap. Callbacks fired from posted tasks arrive on that thread, not the main thread.
     */
    private Handler handler;

    /**
     * Constructor
     */
    public NfcHandler()
    {
        this.nfcParser = new NfcParser();

        // Request a dedicated thread to handle messages off the main thread.
        HandlerThread nfcThread = new HandlerThread(TAG);

        // Thread to handle read and write messages
        nfcThread.start();

        // Create the handler for the NFC thread
        handler = new Handler(nfcThread.getLooper());
    }

    public Device getDeviceInfo()
    {
        return device;
    }

    /**
     * Provide the activity and obtain its NFC adapter
     *
     * @param activity
     */
    public void setContext(Activity activity) {
        this.activity = activity;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this.activity);
    }

    /**
     * Instantiate the reader and writer for the tag
     *
     * @param tag
     */
    public void process(Tag tag) {
        // The reader and writer each get their own NfcV from the same tag. This must run before
        // any read or write, and a new tag replaces both.
        nfcWriter = new NfcWriter(NfcV.get(tag));
        nfcReader = new NfcReader(NfcV.get(tag));
        nfcReader.setResponseCallback(i ->
        {
            // responseCallback is looked up on each response, so setting it after process still
            // takes effect.
            if(responseCallback != null) responseCallback.response(i);
        });
    }

    public void presentPassword(short passwordPosition, byte[] password) {
        handler.post(() -> {
            // UnsupportedEncodingException and TagLostException are both IOExceptions. Their
            // catches must stay ahead of IOException to keep codes 44 and 43 apart from 41.
            try {
                byte response = nfcWriter.writePresentPassword(passwordPosition, password);
                if (onDataWrittenEF != null)
                    onDataWrittenEF.result("Password presented", OnDataWrittenEF.WRITE_TYPE.PWD, response);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "writeSettingEF: ", e);
                if(onParseError != null) onParseError.result(Response.UNSUPPORTED_ENCODING);
            }
            catch (TagLostException e) {
                Log.e(TAG, "writeSettingEF: ", e);
                if(onWritingException != null) onWritingException.result(Response.TAG_LOST);
            }
            catch (IOException e) {
                Log.e(TAG, "writeSettingEF: ", e);
                if(onWritingException != null) onWritingException.result(Response.WRITE_FAIL);
            }
        });
    }

    /**
     * Simple helper method to read Device info only.
     * @param appReader The application calling, NT or EF
     * @return populated device info, in case of error the previously read device (possibly null)
     */
    public Device readDeviceInfo(APP_READER appReader) {
        // The tag read runs on the calling thread, not the handler thread, and errors are reported
        // there. On failure, device keeps its previous value.
        try {
            //Read out the device info.
            byte[] response = readDevice(appReader);
            device = nfcParser.parseDevice(response);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "readDeviceData: ", e);
            if(onParseError != null) onParseError.result(Response.UNSUPPORTED_ENCODING);
        }
        catch (TagLostException e) {
            Log.e(TAG, "readDeviceData: ", e);
            if(onReadingException != null) onReadingException.result(Response.TAG_LOST);
        }
        catch (Exception e) {
            Log.e(TAG, "readDeviceData: ", e);
            if(onReadingException != null) onReadingException.result(-1);
        }
        return device;
    }

    public List<Setting> readSettings(APP_READER appReader) {
        try {
            // The device is read here rather than through readDeviceInfo, so a failed device read
            // is reported once, below, and no settings are read with an earlier device's count.
            device = nfcParser.parseDevice(readDevice(appReader));
            byte[] settings = readSettings();
            return nfcParser.parseSettings(settings, device.getNoOfSettings());
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "readDeviceData: ", e);
            if(onParseError != null) onParseError.result(Response.UNSUPPORTED_ENCODING);
        }
        catch (TagLostException e) {
            Log.e(TAG, "readDeviceData: ", e);
            if(onReadingException != null) onReadingException.result(Response.TAG_LOST);
        }
        catch (Exception e) {
            Log.e(TAG, "readDeviceData: ", e);
            if(onReadingException != null) onReadingException.result(-1);
        }
        // Any failure yields an empty list, after the matching callback has fired.
        return Collections.emptyList();
    }

    /**
     * Performs the actual data read from the device.
     *
     * Reads data from the connected device and passes it off to the calling
     * activity through {@link OnModelParsed}.
     */
    public Device readDeviceData(APP_READER appReader) {
        // The read runs later on the handler thread. The value returned below is the device from
        // an earlier read, possibly null, and the fresh device arrives through
        // deviceParseCompleted.
        handler.post(() -> {
            try {
                byte[] response;
                List<Setting> settings;

                //Read out the device info.
                response = readDevice(appReader);
                // The device must be parsed first because it supplies the group and setting counts
                // used by the next two reads.
                device = nfcParser.parseDevice(response);

                //Read the groups out.
                response = readGroups();
                List<Group> groups = nfcParser.parseGroups(response, device.getNoOfGroups());

                //Read out the settings.
                response = readSettings();
                settings = nfcParser.parseSettings(response, device.getNoOfSettings());

                //Create list of settings for each group.
                for (int i = 0; i < groups.size() ; i++)
                {
                    List<Setting> groupSettings = new ArrayList<>();

                    for (Setting setting : settings)
                    {
                        // Groups are numbered from 1 on the tag, so list index i holds group i+1.
                        // Settings with any other group number, such as 0 or one past the last
                        // group, end up in no group.
                        if(setting.getGroup() == i+1)
                        {
                            groupSettings.add(setting);
                            byte txtLen = setting.getValueLength();
                            // A setting with a null value throws here, which aborts the whole read
                            // with code -1.
                            String valueString = setting.getValue().toString();
                            Log.d(TAG, "CSI R2 readDeviceData() - Add Setting            Addr: " + setting.getAddress() + " / Group: " + setting.getGroup() + " / Header: " + setting.getHeader() + " / Value:" + valueString + " / Length:" + txtLen + " / Type:" + setting.getType());
                        }
                    }
                    groups.get(i).setSettings(groupSettings);
                }

                //We have settings and groups. Set them on the device and
                //report it.
                device.setGroups(groups);

                Log.d(TAG, "CSI R3 ********************************************************************************************");

                if(deviceParseCompleted != null)
                {
                    //Signal back to the calling Activity that we're done
                    //parsing the device.
                    deviceParseCompleted.result(device);
                    Log.d(TAG , "State: ReadDone");
                }
            }
            catch (DataFormatException | IllegalArgumentException e)
            {
                // Code 45 covers malformed data. Catches run from specific to general, so
                // TagLostException (43) must stay ahead of Exception (-1).
                Log.e(TAG, "readDeviceData: ", e);
                if(onParseError != null) onParseError.result(Response.MALFORMED_DATA);
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e(TAG, "readDeviceData: ", e);
                if(onParseError != null) onParseError.result(Response.UNSUPPORTED_ENCODING);
            }
            catch (TagLostException e)
            {
                Log.e(TAG, "readDeviceData: ", e);
                if(onReadingException != null) onReadingException.result(Response.TAG_LOST);
            }
            catch (Exception e)
            {
                Log.e(TAG, "readDeviceData: ", e);
                if(onReadingException != null) onReadingException.result(-1);
            }
        });

        return device;
    }
    /**
     * These helpers take their counts from device, so a device read must have succeeded first.
     */
    private byte[] readSettings() throws IOException {
        return nfcReader.readSettings(device.getNoOfSettings());
    }

    private byte[] readGroups() throws IOException {
        return nfcReader.readGroups(device.getNoOfGroups());
    }

    private byte[] readDevice(APP_READER appReader) throws IOException {
        return nfcReader.readDevice(appReader);
    }

    /* IoT Hub connection string first block w' meta data  */
    public void writeIotHubConStrValid() {
        handler.post(() -> {
            try {
                byte[] cmd = {1, 0, 0, 0};
                // This writes one 4-byte block at 1949, below the string area that
                // writeIotHubConStr starts at 1952. Any IOException, tag loss included, reports
                // 40.
                nfcWriter.writeSingleBlock(Constants.IOTHUB_CON_STR_VALID, cmd);
            }
            catch (IOException e) {
                Log.e(TAG, "writeSetting: ", e);
                if(onWritingException != null) {
                    onWritingException.result(Response.FLAG_UPDATE_FAIL);
                }
            }
        });
    }

    /**
     * IoT Hub connection string
     * @param IotHubConStr IoT Hub connection string
     */
    public void writeIotHubConStr(String IotHubConStr) {
        handler.post(() -> {
            try {
                // Only the length is logged; the string holds the device's access key.
                Log.d(TAG, "iotHubConStr:: " + IotHubConStr.length() + " characters");
                String concatString;

                // Keep room for the terminating zero in the 256 byte buffer
                if (IotHubConStr.length() < 256) {
                    concatString = IotHubConStr;
                } else {
                    // Truncation counts characters. A 300-character ASCII string keeps 255, so the
                    // terminating zero lands at most at index 255.
                    concatString = IotHubConStr.substring(0, 255);
                }

                byte[] strBuf = new byte[256];
                byte[] strByte = concatString.getBytes("UTF-8");
                // For ASCII text, characters and UTF-8 bytes match one to one, so the string fills
                // bytes 0 to length-1. The rest of the 256-byte buffer stays zero.
                System.arraycopy(strByte, 0, strBuf, 0, concatString.length());
                strBuf[concatString.length()] = 0; // Terminating zero

                byte response = nfcWriter.writeIotHubConStrBlocks(Constants.IOTHUB_CON_STRING_START, strBuf);

                if(onDataWrittenEF != null)
                    onDataWrittenEF.result(IotHubConStr, OnDataWrittenEF.WRITE_TYPE.IOT_CON, response);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "writeSettingEF: ", e);
                if(onParseError != null) onParseError.result(Response.UNSUPPORTED_ENCODING);
            }
            catch (TagLostException e) {
                Log.e(TAG, "writeSettingEF: ", e);
                if(onWritingException != null) onWritingException.result(Response.TAG_LOST);
            }
            catch (IOException e) {
                Log.e(TAG, "writeSettingEF: ", e);
                if(onWritingException != null) onWritingException.result(Response.WRITE_FAIL);
            }
        });
    }
    /**
     * Writes data to the connected tag if it supports it.
     *
     * Writes data from a Setting object to the desired device. Reports back
     * to the calling activity after the Setting was written.
     *
     * @param setting Setting to be written to the tag.
     * @see {@link OnDataWritten} for further details.
     */
    public void writeSetting(Setting setting) {
        handler.post(() -> {
            try {
                byte[] byteBuffer;

                byte[] settingMem = new byte[64];
                byteBuffer = nfcParser.serializeSetting(setting);
                Type setting_type = setting.getType();

                // serializeSetting must return at least 84 bytes, because bytes 20 to 83 become
                // the 64-byte data image.
                System.arraycopy(byteBuffer, 20, settingMem, 0, 64);
                // Data blocks start one past the metadata block at address+4, which
                // updateTextLength writes. A setting at address 100 has its metadata at 104 and
                // its data from 105.
                short data_pos = (short)(setting.getAddress() + Constants.SETTING_VALUE_OFFSET);

                // txtLen is only logged. The byte cast turns lengths above 127 into negative
                // values.
                byte txtLen = 0;
                if (setting.getType()== Type.STRING || setting.getType()== Type.IPv4)
                    txtLen = (byte)((String)setting.getValue()).length();
                String valueString = setting.getValue().toString();

                Log.d(TAG, "CSI W3 writeSetting() -                       AddrPos: " + setting.getAddress() + " / Group: " + setting.getGroup() + " / Header: " + setting.getHeader() + " / Value:" + valueString + " / Length:" + txtLen + " / Type:" + setting.getType());

                byte response = nfcWriter.writeSettingBlocks(data_pos, settingMem, setting_type);

                // The listener receives the raw response byte from the writer.
                if(onDataWritten != null) onDataWritten.result(setting, response);
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e(TAG, "writeSetting: ", e);
                Log.d(TAG , "CSI W3 writeSetting(): unsupportedEncodingException");
                if(onParseError != null)
                {
                    onParseError.result(Response.UNSUPPORTED_ENCODING);
                }
            }
            catch (TagLostException e)
            {
                Log.e(TAG, "writeSetting: ", e);
                Log.d(TAG , "CSI W3 writeSetting(): tagLostException");
                if(onWritingException != null)
                {
                    onWritingException.result(Response.TAG_LOST);
                }
            } catch (IOException e) {
                Log.e(TAG, "writeSetting: ", e);
                Log.d(TAG , "CSI W3 writeSetting(): ioException");
                if(onWritingException != null)
                {
                    onWritingException.result(Response.WRITE_FAIL);
                }
            }
        });
    }

    public void writeSettingEF(Setting setting) {
        handler.post(() -> {
            try {
                byte[] byteBuffer;

                byte[] settingMem = new byte[64];
                byteBuffer = nfcParser.serializeSetting(setting);
                Type setting_type = setting.getType();

                System.arraycopy(byteBuffer, 20, settingMem, 0, 64);
                // This uses the same layout as writeSetting: bytes 20 to 83 of the serialized
                // setting, written from address+5.
                short data_pos = (short)(setting.getAddress() + Constants.SETTING_VALUE_OFFSET);

                byte response = nfcWriter.writeSettingBlocks(data_pos, settingMem, setting_type);
                OnDataWrittenEF.WRITE_TYPE msg_type;

                // Only "DNS Server" settings are reported with a message, all others silently
                if (setting.getHeader().toString().startsWith("DNS Server"))
                    msg_type = OnDataWrittenEF.WRITE_TYPE.IP_MSG;
                else
                    msg_type = OnDataWrittenEF.WRITE_TYPE.IP_SILENT;

                // Only the write type depends on the header. The setting text and response byte
                // are reported either way.
                if(onDataWrittenEF != null )
                    onDataWrittenEF.result(setting.toString(), msg_type, response);
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e(TAG, "writeSettingEF: ", e);

                if(onParseError != null)
                {
                    onParseError.result(Response.UNSUPPORTED_ENCODING);
                }
            }
            catch (TagLostException e)
            {
                Log.e(TAG, "writeSettingEF: ", e);

                if(onWritingException != null) {
                    onWritingException.result(Response.TAG_LOST);
                }
            } catch (IOException e) {
                Log.e(TAG, "writeSettingEF: ", e);

                if(onWritingException != null)
                {
                    onWritingException.result(Response.WRITE_FAIL);
                }
            }
        });
    }

    /**
     * Writes the configuration updated flag, used for indicating whether
     * the config has changed on the device.
     *
     * Needs to be called manually, and will only report back to the calling
     * activity if it was successfully executed.
     *
     * @see {@link OnDataWritten} for further details.
     */
    public void notifyTag(byte version, short id)
    {
        handler.post(() ->
        {
            try {
                byte[] responseBuffer = nfcParser.serializeTag(version, id);
                // Block 0 receives the serialized version and id. Success reports code 1 with the
                // response byte, and any IOException reports 40.
                byte response = nfcWriter.writeSingleBlock((short)0, responseBuffer);

                if(onSimpleDataWriteResponse != null)
                    onSimpleDataWriteResponse.response(1, response);
            } catch (IOException e) {
                Log.e(TAG, "writeSetting: ", e);

                if(onWritingException != null) {
                    onWritingException.result(Response.FLAG_UPDATE_FAIL);
                }
            }
        });
    }

    public void updateTextLength(Setting setting, byte newLength) {
        handler.post(() -> {
            try {
                byte[] responseBuffer = nfcParser.serializeMetaData(setting, newLength);

                Log.d(TAG, "CSI W2 updateTextLength()-                       Addr: " + setting.getAddress() + " / Group: " + setting.getGroup() + " / Header: " + setting.getHeader() + " / Value:" + setting.getValue() + " / Length:" + newLength + " / Type:" + setting.getType());
                // Only the metadata block at address+4 is rewritten. There is no success callback,
                // and failures report 39.
                nfcWriter.writeSingleBlock((short)(setting.getAddress() + Constants.SETTING_META_OFFSET), responseBuffer);
            } catch (IOException e) {
                Log.e(TAG, "writeSetting: ", e);
                if(onWritingException != null) {
                    Log.d(TAG, "CSI W2 updateTextLength(): onWritingException TEXT_LENGTH_UPDATE_FAIL");
                    onWritingException.result(Response.TEXT_LENGTH_UPDATE_FAIL);
                }
            }
        });
    }

    public void setConfigUpdatedFlag() {
        if(device != null) {
            // This needs a device from an earlier read. The id is cast to short for serializeTag.
            notifyTag(device.getVersion(), (short) device.getId());
        } else {
            Log.w(TAG, "No device info when calling setConfigUpdatedFlag");
            if(onWritingException != null) {
                // Without device info, nothing is posted and code 1 is reported at once on the
                // calling thread.
                onWritingException.result(1);
            }
        }
    }

    //Attach listeners to the handler
    public void setOnDataWritten(OnDataWritten dataWritten) {
        this.onDataWritten = dataWritten;
    }

    public void setOnDataWrittenEF(OnDataWrittenEF dataWritten) {
        this.onDataWrittenEF = dataWritten;
    }

    public void setOnDeviceParseCompleted(OnModelParsed<Device> deviceParseCompleted) {
        this.deviceParseCompleted = deviceParseCompleted;
    }

    public void setOnParseError(OnParseError onParse) {
        this.onParseError = onParse;
    }

    public void setReadResponseCallback(ResponseCallback callback) { this.responseCallback = callback; }

    /**
     * Codes passed to the write and read listeners are: 1 no device info, 39 length update, 40
     * single-block write, 41 other I/O, 43 tag lost, and -1 anything else during a read. Parse
     * errors use 44 for encoding and 45 for bad data.
     */
    public interface OnWritingException
    {
        void result(int val);
    }
    private OnWritingException onWritingException;

    public void setOnWritingException(OnWritingException callback) { onWritingException = callback; }

    public interface OnReadingException {
        void result(int val);
    }
    private OnReadingException onReadingException;

    public void setOnReadingException(OnReadingException callback) { onReadingException = callback; }

    public void setOnSimpleDataWriteResponse(OnSimpleDataWriteResponse callback) { onSimpleDataWriteResponse = callback; }

    /**
     * Enables the foreground dispatch of NFC tags found by the device.
     *
     * Needs to be called in onResume() of the calling Activity.
     */
    public void enableForegroundDispatch() {


        // instantiate the PendingIntent with the getActivity method
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // SINGLE_TOP delivers the tag intent to the running activity instead of starting a new
        // one. The tech list admits only NfcV tags, the only tech that process uses. Unlike
        // disableForegroundDispatch there is no null check, so setContext must have found an NFC
        // adapter.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

        //Instantiate the IntentFilter for the TECH_DISCOVERED tag.
        IntentFilter[] filters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};

        //Call the method with the TechnologyFilter.
        String[][] nfcv = new String[][]{new String[]{NfcV.class.getName()}};

        //Finally enable the foreground dispatch with the techfilter.
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, filters, nfcv);
    }

    //Disables the foreground dispatch.
    //Needs to be called in onPause() of the calling Activity.
    public void disableForegroundDispatch(){
        // The null check lets this run after cleanup or when setContext found no adapter.
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(activity);
    }

    //Handles all the cleaning up.
    //Invoked when the Activity calls its finish().
    public void cleanup(){
        // After cleanup the handler and parser are gone, so no other method of this object may be
        // called. Tasks still queued would find these fields null. The handler's thread ends once
        // they have run.
        handler.getLooper().quitSafely();
        activity = null;
        nfcAdapter = null;
        nfcParser = null;
        device = null;
        onDataWritten = null;
        deviceParseCompleted = null;
        responseCallback = null;
        handler = null;
        onParseError = null;
        onReadingException = null;
        onWritingException = null;
    }

    public void isDeviceConnected() {}
}
//@formatter:on
