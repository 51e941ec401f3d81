/*
 * Connects callers, the generated state machine and a DeviceAdapter. The public methods turn
 * requests and device events into state machine signals, and the inner callback lets the state
 * machine write through the DeviceAdapter and pass outcomes on to the outer Callback. init must
 * run before any signal is sent or any write is made, since the state machine and device adapter
 * start as null. The outer Callback is optional: while it is null, outcomes are dropped and the
 * device counts as disconnected.
 */
package com.alrora.evityfields.device;

import com.jayway.annostatemachine.SignalPayload;
import com.alrora.evityfields.device.generated.WriteSettingsStateMachineImpl;

import dk.dravavia.nfctool.setting.Setting;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class WriteSettingsStateMachineAdapter {
        /**
         * The outer Callback, read again on each forwarded call so that null is checked every
         * time.
         */
        private final AtomicReference<Callback> callbackRef = new AtomicReference<>(null);
        private WriteSettingsStateMachineImpl stateMachine;
        private DeviceAdapter deviceAdapter;

        public void init(WriteSettingsStateMachineImpl stateMachine, DeviceAdapter deviceAdapter) {
                this.stateMachine = stateMachine;
                this.deviceAdapter = deviceAdapter;
        }

        public void onSettingWritten(Setting setting) {
                // The setting is sent under KEY_SETTING, but
                // WriteSettingsStateMachine.onSettingWritten reports its own currentSetting rather
                // than this payload.
                stateMachine.send(WriteSettingsStateMachine.Signal.OnSettingWriteSuccess, new SignalPayload().put(WriteSettingsStateMachine.KEY_SETTING, setting));
        }

        public WriteSettingsStateMachineAdapter(Callback callback) {
                callbackRef.set(callback);
        }

        /**
         * Implements the state machine's Callback: writes go to the DeviceAdapter, while results
         * and connection checks go to the outer Callback.
         */
        private WriteSettingsStateMachine.Callback callback = new WriteSettingsStateMachine.Callback() {
                @Override
                public void writeSetting(Setting setting) {
                        // deviceAdapter is null until init, so a write before init throws
                        // NullPointerException.
                        deviceAdapter.writeSetting(setting);
                }

                @Override
                public void onSettingWriteFailed(Setting setting) {
                        Callback callback = callbackRef.get();
                        if (callback != null) {
                                callback.onSettingWriteFailed(setting);
                        }
                }

                @Override
                public void onSettingWritten(Setting setting) {
                        Callback callback = callbackRef.get();
                        if (callback != null) {
                                callback.onSettingWritten(setting);
                        }
                }

                @Override
                public boolean isDeviceConnected() {
                        Callback callback = callbackRef.get();
                        if (callback != null) {
                                return callback.isDeviceConnected();
                        }
                        // With no outer Callback the device counts as disconnected, so
                        // startWritingIfDeviceAlreadyConnected returns false.
                        return false;
                }
        };

        public WriteSettingsStateMachineImpl getStateMachine() {
                return stateMachine;
        }

        public void onWriteError(WriteError writeError) {
                // Disconnected is checked first, so a disconnect is never counted as a setting
                // failure; any other error that is not a WriteSettingError sends no signal.
                if (writeError.getType() == WriteError.Type.Disconnected) {
                        stateMachine.send(WriteSettingsStateMachine.Signal.DeviceDisconnected);
                } else if (writeError instanceof WriteError.WriteSettingError) {
                        stateMachine.send(WriteSettingsStateMachine.Signal.OnSettingWriteError);
                }
        }

        public void requestWrite(List<Setting> settings) {
                // addSettingsToQueue reads the list from KEY_SETTINGS and treats a null list as
                // nothing to enqueue.
                stateMachine.send(WriteSettingsStateMachine.Signal.RequestWrite, new SignalPayload().put(WriteSettingsStateMachine.KEY_SETTINGS, settings));
        }

        public void onDeviceConnected() {
                stateMachine.send(WriteSettingsStateMachine.Signal.DeviceConnected);
        }

        public void removeSettingsFromQueue(List<Setting> settings) {
                // removeSettings reads the same key, so queued settings are removed by Setting
                // equality.
                stateMachine.send(WriteSettingsStateMachine.Signal.RemoveSettings, new SignalPayload().put(WriteSettingsStateMachine.KEY_SETTINGS, settings));
        }

        public void removeAllSettingsFromQueue() {
                stateMachine.send(WriteSettingsStateMachine.Signal.RemoveAllSettings);
        }

        public interface Callback {
                void onSettingWriteFailed(Setting setting);

                void onSettingWritten(Setting setting);

                boolean isDeviceConnected();
        }

        public WriteSettingsStateMachine.Callback getCallback() {
                return callback;
        }
}
