/*
 * Queues settings and writes them one at a time, retrying a failed setting up to a limit before
 * reporting it and moving on. Settings are appended to settingsQueue under its lock, and
 * onEnterWriteSetting takes the head into currentSetting and signals either HaveSettingToWrite or
 * AllSettingsWritten. doWriteSetting then hands currentSetting to the Callback. Failures and
 * disconnects put currentSetting back at the head so it is written next, while success or giving
 * up clears it and resets the retry count. Signals go back into the machine through sendToSelf.
 */
package com.alrora.evityfields.device;

import com.jayway.annostatemachine.SignalPayload;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.utils.SafePayloadGet;
import com.alrora.evityfields.utils.SelfSendingStateMachine;

import dk.dravavia.nfctool.setting.Setting;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class WriteSettingsStateMachine extends SelfSendingStateMachine {
        /**
         * KEY_SETTINGS carries a List<Setting> for adding or removing; KEY_SETTING carries a
         * single setting.
         */
        public static final String KEY_SETTINGS = "settings";
        public static final String KEY_SETTING = "setting";
        /**
         * A setting is tried at most three times in total; onSettingWriteFailed shows how the
         * count works.
         */
        private static final int MAX_REWRITE_ATTEMPTS = 3;
        private static final String TAG = WriteSettingsStateMachine.class.getSimpleName();

        /**
         * Shared queue guarded by synchronizing on the queue itself; its head is the next setting
         * to write.
         */
        private final LinkedList<Setting> settingsQueue = new LinkedList<>();
        /**
         * The setting taken off the queue for writing; it is null before the first take and after
         * that setting is written or given up.
         */
        private final AtomicReference<Setting> currentSetting = new AtomicReference<>();
        /**
         * Counts failures of the current setting only. It is reset to zero when that setting is
         * written or given up.
         */
        private final AtomicInteger numRewriteAttempts = new AtomicInteger(0);

        public enum State {
                Init,
                Idle,
                WaitForDevice,
                WriteSetting,
                WritingSetting,
                NoRetriesLeftOnSetting
        }

        public enum Signal {
                DeviceConnected,
                DeviceDisconnected,
                RequestWrite,
                OnSettingWriteSuccess,
                SettingAdded,
                AllSettingsWritten,
                HaveSettingToWrite,
                OnSettingWriteError,
                RemoveSettings,
                RemoveAllSettings,
                QueueCleared
        }

        /**
         * Implemented by the owner: writeSetting starts the device write, the two on methods
         * receive final outcomes, and isDeviceConnected lets a write begin at once.
         */
        public interface Callback {
                void writeSetting(Setting setting);

                void onSettingWriteFailed(Setting setting);

                void onSettingWritten(Setting setting);

                boolean isDeviceConnected();
        }

        private final Callback callback;

        public WriteSettingsStateMachine(Callback callback) {
                this.callback = callback;
        }

        /**
         * A missing list logs a warning and returns false; an empty list still returns true and
         * sends SettingAdded.
         */
        protected boolean addSettingsToQueue(SignalPayload<WriteSettingsStateMachine.Signal> signalPayload) {
                boolean enqueuedSettings = true;
                List<Setting> settings = (List<Setting>) SafePayloadGet.get(signalPayload, KEY_SETTINGS);
                if (settings != null) {
                        synchronized (settingsQueue) {
                                settingsQueue.addAll(settings);
                                Logger.d(TAG, "Added " + settings.size() + " settings to queue");
                        }
                        sendToSelf(Signal.SettingAdded);
                } else {
                        Logger.w(TAG, "No settings in RequestWrite signal payload");
                        enqueuedSettings = false;
                }
                return enqueuedSettings;
        }

        /**
         * Returns true only when the callback reports a connected device, so writing can start
         * without waiting for DeviceConnected.
         */
        protected boolean startWritingIfDeviceAlreadyConnected(SignalPayload signalPayload) {
                boolean autoTransitionToWrite = false;
                if (callback.isDeviceConnected()) {
                        Logger.d(TAG, "autotransition to WriteSetting - device is connected");
                        autoTransitionToWrite = true;
                }
                return autoTransitionToWrite;
        }

        /**
         * removeFirst throws on an empty queue, which is how the end of the queue is detected and
         * reported as AllSettingsWritten; HaveSettingToWrite is sent while the lock is held.
         */
        protected void onEnterWriteSetting() {
                try {
                        synchronized (settingsQueue) {
                                currentSetting.set(settingsQueue.removeFirst());
                                sendToSelf(WriteSettingsStateMachine.Signal.HaveSettingToWrite);
                        }
                } catch (NoSuchElementException e) {
                        sendToSelf(WriteSettingsStateMachine.Signal.AllSettingsWritten);
                }
        }

        protected boolean allSettingsWritten(SignalPayload payload) {
                Logger.d(TAG, "All settings written");
                return true;
        }

        protected boolean doWriteSetting(SignalPayload payload) {
                Setting setting = currentSetting.get();
                callback.writeSetting(setting);
                return true;
        }

        /**
         * Puts the interrupted setting back at the head so it is written first once the device
         * returns; the retry count is left as it is.
         */
        protected boolean retryWriteWhenDeviceConnects(SignalPayload payload) {
                reAddCurrentSetting();
                return true;
        }

        /**
         * Only a setting taken for writing is put back; with none, as when the queue has run out,
         * the queue is left as it is.
         */
        protected boolean startWriteWhenDeviceConnects(SignalPayload payload) {
                if (currentSetting.get() != null) {
                        reAddCurrentSetting();
                }
                return true;
        }

        /**
         * Counts this failure first. The first and second failures give 1 and 2, both below 3, so
         * the setting goes back to the head and true is returned. The third gives 3 and returns
         * false, leaving the setting in currentSetting for notifySettingWriteFailure.
         */
        protected boolean onSettingWriteFailed(SignalPayload payload) {
                boolean canRetry = numRewriteAttempts.incrementAndGet() < MAX_REWRITE_ATTEMPTS;
                if (canRetry) {
                        reAddCurrentSetting();
                }
                return canRetry;
        }

        /**
         * True once the count has reached the limit, that is after the third failure; the count
         * stays there until notifySettingWriteFailure resets it.
         */
        protected boolean onAllRetriesUsed(SignalPayload payload) {
                return numRewriteAttempts.get() >= MAX_REWRITE_ATTEMPTS;
        }

        /**
         * currentSetting is cleared before the callback, so a reentrant call never sees the failed
         * setting. The next setting gets its full retry budget.
         */
        protected boolean notifySettingWriteFailure(SignalPayload payload) {
                Setting setting = currentSetting.get();
                currentSetting.set(null);
                numRewriteAttempts.set(0);
                callback.onSettingWriteFailed(setting);
                return true;
        }

        /**
         * Reads and clears currentSetting in one atomic step, so the callback gets the setting
         * just written and the next take starts from null; the payload is not used.
         */
        protected boolean onSettingWritten(SignalPayload payload) {
                Setting previousSetting = currentSetting.getAndSet(null);
                numRewriteAttempts.set(0);
                callback.onSettingWritten(previousSetting);
                return true;
        }

        protected boolean onDeviceConnected(SignalPayload payload) {
                return true;
        }

        protected boolean startWriteSession(SignalPayload<WriteSettingsStateMachine.Signal> signalPayload) {
                return true;
        }

        /**
         * Removal uses Setting equality and leaves currentSetting alone, so a setting already
         * taken for writing is still written. A null list changes nothing; otherwise QueueCleared
         * is sent whenever the queue is empty afterwards, even if it was already empty.
         */
        protected void removeSettings(SignalPayload<WriteSettingsStateMachine.Signal> signalPayload) {
                List<Setting> settings = (List<Setting>) SafePayloadGet.get(signalPayload, KEY_SETTINGS);
                if (settings != null) {
                        synchronized (settingsQueue) {
                                settingsQueue.removeAll(settings);
                                if (settingsQueue.size() == 0) { // completed the work queue
                                        sendToSelf(Signal.QueueCleared);
                                }
                        }
                }
        }


        /**
         * Uses addFirst rather than addLast, so a retried setting is written before any setting
         * queued after it.
         */
        private void reAddCurrentSetting() {
                synchronized (settingsQueue) {
                        settingsQueue.addFirst(currentSetting.get());
                }
        }

        protected boolean Initialize(SignalPayload payload) {
                return true;
        }
}
