/*
 * Connects the NFC handler to the DeviceAdapter notification methods. The constructor registers
 * handlers for the handler's read and write results, and each handler turns the integer result
 * code into a ReadError, a WriteError or a success notification, treating 0 as success and
 * Response.TAG_LOST as a disconnect. getConfig reads a tag's settings and pairs them with the
 * device info, while setting, connection-string and flag writes go straight to the handler.
 * setActivity must be called before startListening or stopListening, which give the held activity
 * to the handler as its context.
 */
package com.alrora.evityfields.device.WLRII;

import android.app.Activity;
import android.nfc.Tag;

import com.alrora.evityfields.converter.SettingToUiSettingConverter;
import com.alrora.evityfields.device.DeviceAdapter;
import com.alrora.evityfields.device.DeviceConfig;
import com.alrora.evityfields.device.Flag;
import com.alrora.evityfields.device.IoTConnectionStringSetting;
import com.alrora.evityfields.device.ReadError;
import com.alrora.evityfields.device.WriteError;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.ui.base.BaseActivity;
import com.alrora.evityfields.ui.model.UiSetting;

import dk.dravavia.nfctool.device.Device;
import dk.dravavia.nfctool.nfc.NfcHandler;
import dk.dravavia.nfctool.nfc.OnDataWrittenEF;
import dk.dravavia.nfctool.setting.Setting;
import dk.dravavia.nfctool.setting.Type;
import dk.dravavia.nfctool.util.constant.Response;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WLRIIDeviceAdapter extends  DeviceAdapter {
        private static final String TAG = WLRIIDeviceAdapter.class.getSimpleName();
        private final NfcHandler nfcHandler;
        /**
         * Starts as an empty reference so get() returns null rather than failing before
         * setActivity; being weak, it lets the activity be collected, after which the listening
         * calls throw.
         */
        private WeakReference<Activity> nfcEnablingActivityRef = new WeakReference<>(null);

        /**
         * Flag ids this adapter handles; setFlag accepts only CONFIG_UPDATED, and tag 1 in simple
         * write replies is reported as this flag.
         */
        public interface Flags {
                int CONFIG_UPDATED = 1;
        }

        /**
         * Routes each result callback of the handler to a method of this adapter, so read and
         * write outcomes surface as notify calls from the moment the adapter is built.
         */
        public WLRIIDeviceAdapter(NfcHandler nfcHandler) {
                this.nfcHandler = nfcHandler;
                nfcHandler.setReadResponseCallback(this::onReadResponse);
                this.nfcHandler.setOnReadingException(this::onReadingException);
                this.nfcHandler.setOnWritingException(this::onWritingException);

                this.nfcHandler.setOnDataWritten(this::onDataWriteResponse);
                this.nfcHandler.setOnDataWrittenEF(this::onDataWrittenEF);
                this.nfcHandler.setOnSimpleDataWriteResponse(this::onSimpleDataWriteResponse);
        }

        public void setActivity(BaseActivity activity) {
                nfcEnablingActivityRef = new WeakReference<>(activity);
        }

        /**
         * A result of 0 means the read succeeded and nothing is reported; any other code is mapped
         * by parseReadError.
         */
        protected void onReadResponse(int result) {
                if (result != 0) {
                        ReadError readError = parseReadError(result);
                        notifyReadError(readError);
                }
        }

        /**
         * Unlike onReadResponse this does not check for 0, so every code it receives is reported
         * as an error.
         */
        protected void onReadingException(int result) {
                ReadError readError = parseReadError(result);
                notifyReadError(readError);
        }

        /**
         * Only Response.TAG_LOST maps to a disconnect; any other code becomes a generic read
         * error.
         */
        private ReadError parseReadError(int result) {
                ReadError readError;
                if (result == Response.TAG_LOST) {
                        readError = ReadError.disconnected();
                } else {
                        readError = ReadError.genericError();
                }
                return readError;
        }

        protected void onWritingException(int result) {
                WriteError writeError = parseWriteError(result);
                notifyWriteError(writeError);
        }

        /**
         * On failure a lost tag sends two notifications, disconnected and then settingWriteError
         * for the same setting, so listeners learn of both the disconnect and the failed setting;
         * any other non-zero code sends only settingWriteError.
         */
        protected void onDataWriteResponse(Setting setting, int result) {
                if (result != 0) {
                        if (result == Response.TAG_LOST) {
                                notifyWriteError(WriteError.disconnected());
                        }
                        notifyWriteError(WriteError.settingWriteError(setting));
                } else {
                        notifySettingWritten(setting);
                }
        }


        /**
         * Connection-string writes are reported as an IoTConnectionStringSetting built from the
         * returned string. Other write types go through parseWriteError, which reports 43 itself.
         */
        protected void onDataWrittenEF(String iotHubConString, OnDataWrittenEF.WRITE_TYPE writeType, int result) {
                // A lost tag during a connection-string write is first reported as a disconnect;
                // the branch below then also reports the setting error, because the result is not
                // 0.
                if (result == Response.TAG_LOST && writeType == OnDataWrittenEF.WRITE_TYPE.IOT_CON) {
                        notifyWriteError(WriteError.disconnected());
                }
                if (writeType == OnDataWrittenEF.WRITE_TYPE.IOT_CON) {
                        // The setting is rebuilt from the string the handler passes back, so both
                        // the success and the failure notification carry the connection string.
                        IoTConnectionStringSetting setting = new IoTConnectionStringSetting(iotHubConString);
                        if (result == 0) { // Success
                                notifySettingWritten(setting);
                        } else {
                                notifyWriteError(WriteError.settingWriteError(setting));
                        }
                } else {
                        WriteError writeError = parseWriteError(result);
                        notifyWriteError(writeError);
                }
        }

        /**
         * A lost tag is reported as a disconnect whatever the tag is; for tag 1 the failure branch
         * then also reports a flag write error, and any other tag is only logged.
         */
        protected void onSimpleDataWriteResponse(int tag, int result) {
                if (Response.TAG_LOST == result) {
                        notifyWriteError(WriteError.disconnected());
                }
                if (tag == 1) {
                        Flag flag = new Flag(Flags.CONFIG_UPDATED);
                        if (result == 0) { // Success
                                notifyFlagWritten(flag);
                        } else {
                                WriteError writeError = WriteError.flagWriteError(flag);
                                notifyWriteError(writeError);
                        }
                } else {
                        Logger.d(TAG, "Unsupported tag in onSimpleDataWriteRespone " + tag);
                }
        }


        /**
         * FLAG_UPDATE_FAIL is reported as a failed CONFIG_UPDATED flag, the only flag setFlag can
         * write.
         */
        private WriteError parseWriteError(int result) {
                WriteError writeError;
                if (result == Response.TAG_LOST) {
                        writeError = WriteError.disconnected();
                } else if (result == Response.FLAG_UPDATE_FAIL) {
                        writeError = WriteError.flagWriteError(new Flag(Flags.CONFIG_UPDATED));
                } else {
                        writeError = WriteError.genericError();
                }

                return writeError;
        }

        @Override
        public DeviceConfig getConfig(Tag tag) {
                // Runs in this order: process the tag, read settings with the EF reader, then
                // fetch the device info. uiSettings is built even when the read returns null,
                // because generateUiSettings returns an empty list in that case.
                nfcHandler.process(tag);
                List<Setting> settings = nfcHandler.readSettings(NfcHandler.APP_READER.EF);
                List<UiSetting> uiSettings = generateUiSettings(settings);
                Device deviceInfo = nfcHandler.getDeviceInfo();
                // Returns null when the settings are null or empty or the device info is missing,
                // so callers must handle null; the device info is fetched a second time to build
                // the config.
                if (settings != null && settings.size() > 0 && deviceInfo != null) {
                        return new WLRIIDeviceConfig(uiSettings, nfcHandler.getDeviceInfo());
                }
                return null;
        }

        @Override
        public void startListening() {
                // Null here means setActivity was never called or the activity has been collected;
                // in both cases the handler would have no context, so this throws.
                Activity activity = nfcEnablingActivityRef.get();
                if (activity == null) {
                        throw new IllegalStateException("nfcEnablingActivity field has been garbage collected");
                }

                nfcHandler.setContext(activity);
                nfcHandler.enableForegroundDispatch();
        }

        @Override
        public void stopListening() {
                // Same check as startListening, so stopListening also throws once the activity is
                // gone.
                Activity activity = nfcEnablingActivityRef.get();
                if (activity == null) {
                        throw new IllegalStateException("nfcEnablingActivity field has been garbage collected");
                }
                nfcHandler.setContext(activity);
                nfcHandler.disableForegroundDispatch();
        }

        @Override
        public void writeIoTHubConnectionString(String connectionString) {
                nfcHandler.writeIotHubConStr(connectionString);
        }

        @Override
        public void setFlag(Flag flag) {
                // Only CONFIG_UPDATED is supported; any other id throws IllegalArgumentException
                // before anything reaches the handler.
                if (flag.getId() == Flags.CONFIG_UPDATED) {
                        nfcHandler.setConfigUpdatedFlag();
                } else {
                        throw new IllegalArgumentException("Unsupported flag " + flag);
                }
        }

        @Override
        public void writeSetting(Setting setting){
                // The length comes from interpretedValue() and is cast to byte, so a 200-character
                // value is passed as -56; settings of other types are written without this step.
                if (setting.getType() == Type.STRING || setting.getType() == Type.IPv4) {
                        // Update the stored text length of string and IPv4 settings before writing
                        nfcHandler.updateTextLength(setting, (byte) setting.interpretedValue().length());
                }
                nfcHandler.writeSetting(setting);
        }

        /**
         * Converts each setting one to one, keeping the order; a null list yields an empty list
         * rather than null.
         */
        private List<UiSetting> generateUiSettings(List<Setting> settings) {
                List<UiSetting> uiSettings = new ArrayList<>();
                if (settings == null) {
                        return uiSettings;
                }

                for (Setting setting : settings) {
                        uiSettings.add(SettingToUiSettingConverter.convert(setting));
                }

                return uiSettings;
        }
}
