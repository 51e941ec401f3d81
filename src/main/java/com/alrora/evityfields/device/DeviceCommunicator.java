/*
 * Sits between the callers and a DeviceAdapter. Connection-string writes, flags and config reads
 * go straight to the adapter, while ordinary setting writes are queued through a
 * WriteSettingsStateMachineAdapter. It registers itself as the adapter's listener and routes each
 * result either to the state machine or to its own weakly held listeners. An atomic flag tracks
 * whether a device is connected, and the state machine reads that flag through a callback.
 */
package com.alrora.evityfields.device;

import android.nfc.Tag;

import com.alrora.evityfields.device.generated.WriteSettingsStateMachineImpl;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.logging.LoggerStateMachineLogger;
import com.alrora.evityfields.net.onboarding.OnboardingConfig;

import dk.dravavia.nfctool.setting.Setting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceCommunicator {

    private static final String TAG = DeviceCommunicator.class.getSimpleName();
    private final DeviceAdapter deviceAdapter;
    private final WriteSettingsStateMachineAdapter writeSettingsStateMachineAdapter;

    /**
     * Set true by onDeviceConnected and cleared by onDeviceDisconnected or by a Disconnected
     * error. The state machine reads it through the callback from other threads.
     */
    private AtomicBoolean isDeviceConnected = new AtomicBoolean(false);

    /**
     * Both anonymous listener fields are already set here, because field initializers run before
     * the constructor body. The queue adapter is created before the machine that uses its
     * callback, and the machine starts in Init only after it is tied to the device adapter.
     */
    public DeviceCommunicator(DeviceAdapter adapter) {
        deviceAdapter = adapter;
        deviceAdapter.addListener(deviceAdapterListener);
        writeSettingsStateMachineAdapter = new WriteSettingsStateMachineAdapter(writeSettingsStateMachineCallback);
        WriteSettingsStateMachineImpl writeSettingsStateMachine = new WriteSettingsStateMachineImpl(writeSettingsStateMachineAdapter.getCallback());
        writeSettingsStateMachineAdapter.init(writeSettingsStateMachine, adapter);
        writeSettingsStateMachine.init(WriteSettingsStateMachine.State.Init, new LoggerStateMachineLogger(WriteSettingsStateMachine.class.getSimpleName()));
    }

    public interface Listener {
        void onConfigReceived(DeviceConfig config);
        void onReadError(ReadError reason);
        void onWriteError(WriteError reason);
        void onSettingWritten(Setting setting);
        void onFlagWritten(Flag flag);
    }

    /**
     * The same weak, identity-deduplicated listener list that DeviceAdapter uses, with the same
     * rules.
     */
    private final ArrayList<WeakReference<Listener>> listenerRefs = new ArrayList<>();

    public void addListener(Listener listener) {
        synchronized (listenerRefs){
            for (WeakReference<Listener> ref: listenerRefs) {
                Listener existingListener = ref.get();
                if (existingListener == listener) {
                    return;
                }
            }
            listenerRefs.add(new WeakReference(listener));
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listenerRefs) {
            for (ListIterator<WeakReference<Listener>> i = listenerRefs.listIterator(); i.hasNext();) {
                Listener existingListener = i.next().get();
                if (existingListener == listener) {
                    i.remove();
                    return;
                }
            }
        }
    }

    private void notify(Notifier<Listener> notifyCall) {
        synchronized (listenerRefs) {
            for (ListIterator<WeakReference<Listener>> i = listenerRefs.listIterator(); i.hasNext();) {
                Listener existingListener = i.next().get();
                if (existingListener != null) {
                    notifyCall.notify(existingListener);
                    continue;
                }

                // Opportunistically remove null reference
                i.remove();
            }
        }
    }

    private final DeviceAdapter.Listener deviceAdapterListener = new DeviceAdapter.Listener() {

        @Override
        public void onReadError(ReadError reason) {
            // The flag is cleared before listeners are told, so a listener that checks the
            // connection already sees it as down.
            if (reason.getType() == ReadError.Type.Disconnected) {
                isDeviceConnected.set(false);
            }
            DeviceCommunicator.this.notify(listener -> listener.onReadError(reason));

        }

        @Override
        public void onWriteError(WriteError reason) {
            if(reason.getType() == WriteError.Type.Disconnected) {
                isDeviceConnected.set(false);
            }

            // Errors that are not setting errors, such as Disconnected or flag failures, keep both
            // flags true and so reach the state machine and the listeners alike.
            boolean notifyWriteSettingsStateMachine = true;
            boolean notifyListeners = true;

            // Connection string errors go to the listeners, other setting errors to the state machine
            if(reason instanceof WriteError.WriteSettingError) {
                Setting setting = ((WriteError.WriteSettingError)reason).getSetting();
                if(setting instanceof IoTConnectionStringSetting) {
                    notifyWriteSettingsStateMachine = false;
                } else {
                    notifyListeners = false;
                }
            }

            if (notifyWriteSettingsStateMachine) {
                writeSettingsStateMachineAdapter.onWriteError(reason);
            }

            if (notifyListeners) {
                DeviceCommunicator.this.notify(listener -> listener.onWriteError(reason));
            }
        }

        @Override
        public void onSettingWritten(Setting setting) {

            // Other settings report to listeners only through writeSettingsStateMachineCallback,
            // after the state machine has processed them.
            if(setting instanceof IoTConnectionStringSetting) {
                DeviceCommunicator.this.notify(listener -> listener.onSettingWritten(setting));
            } else {
                writeSettingsStateMachineAdapter.onSettingWritten(setting);
            }
        }

        @Override
        public void onFlagWritten(Flag flag) {
            DeviceCommunicator.this.notify(listener -> listener.onFlagWritten(flag));
        }
    };

    /**
     * The state machine reports its results here; a failed setting is wrapped with
     * WriteError.settingWriteError so that listeners can recover the setting.
     */
    private final WriteSettingsStateMachineAdapter.Callback writeSettingsStateMachineCallback = new WriteSettingsStateMachineAdapter.Callback() {
        @Override
        public void onSettingWritten(Setting setting) {
            DeviceCommunicator.this.notify(listener -> listener.onSettingWritten(setting));
        }

        @Override
        public void onSettingWriteFailed(Setting setting) {
            DeviceCommunicator.this.notify(listener -> listener.onWriteError(WriteError.settingWriteError(setting)));
        }

        @Override
        public boolean isDeviceConnected(){
            return DeviceCommunicator.this.isDeviceConnected.get();
        }
    };




    /**
     * Each call starts its own thread, and listeners are notified on that thread. A null config
     * becomes a ReadConfigFailed error for every listener.
     */
    public void getConfig(Tag tag) {
        new Thread(() -> {
            DeviceConfig config = deviceAdapter.getConfig(tag);
            notify(listener -> {
                if(config != null) {
                    listener.onConfigReceived(config);
                } else {
                    listener.onReadError(ReadError.readConfigError());
                }
            });
        }).start();
    }

    public void startListening() {
        deviceAdapter.startListening();
    }

    public void stopListening() {
        deviceAdapter.stopListening();
    }



    public void writeOnboardingConfig(OnboardingConfig config) {
        /*
         * Only write the IoTHubUrl.
         * */
        new Thread(() -> {
            // Locale.ENGLISH keeps the formatting independent of the device locale; the key goes
            // into the string but not into the log line below.
            String iotHubUrl = String.format(Locale.ENGLISH, "HostName=%s;DeviceId=%s;SharedAccessKey=%s",
                    config.primaryIoTHubUrl, config.deviceId, config.primaryKey);

            Logger.d(TAG, "Formatted IoTHubUrl for device " + config.deviceId);

            deviceAdapter.writeIoTHubConnectionString(iotHubUrl);

        }).start();
    }

    /**
     * Returns at once; the outcome arrives later through onSettingWritten or onWriteError.
     */
    public void writeSettings(List<Setting> settings) {
        writeSettingsStateMachineAdapter.requestWrite(settings);
    }



    /**
     * The flag is set before the state machine is told, so when it asks isDeviceConnected it
     * already gets true.
     */
    public void onDeviceConnected() {
        isDeviceConnected.set(true);
        writeSettingsStateMachineAdapter.onDeviceConnected();
    }

    /**
     * The SETTINGS_UPDATED flag bypasses the write queue and goes straight to the adapter; success
     * comes back through onFlagWritten.
     */
    public void setConfigUpdatedFlag() {
        deviceAdapter.setFlag(new Flag(Flag.SETTINGS_UPDATED));
    }

    public void removeSettingsFromWriteQueue(List<Setting> settings) {
        writeSettingsStateMachineAdapter.removeSettingsFromQueue(settings);
    }

    public void removeAllWriteSettingsRequests() {
        writeSettingsStateMachineAdapter.removeAllSettingsFromQueue();
    }

    /**
     * Only the flag is cleared; the state machine is not called and sees the change only when it
     * next asks isDeviceConnected.
     */
    public void onDeviceDisconnected() {
        isDeviceConnected.set(false);
    }
}
