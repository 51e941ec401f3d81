package com.alrora.evityfields.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;

import com.alrora.evityfields.device.WLRII.WLRIIDeviceAdapter;

import dk.dravavia.nfctool.nfc.NfcHandler;
import dk.dravavia.nfctool.setting.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceWriteRulesTest {

    /**
     * Settings the communicator asked the device to write, in the order it asked.
     */
    private final BlockingQueue<Setting> writes = new LinkedBlockingQueue<>();
    /**
     * Errors and written settings the communicator reported to its listener, in order.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    /**
     * Runs at the start of onSettingWritten, before the setting goes into heard, so a test can
     * inject an event at exactly that moment.
     */
    private Runnable onWritten = () -> { };

    /**
     * A device whose write answers the test gives through the adapter's own notifications.
     */
    private class Device extends DeviceAdapter {
        public void startListening() { }
        public void stopListening() { }
        public DeviceConfig getConfig(Tag tag) { return null; }
        public void writeIoTHubConnectionString(String connectionString) { }
        public void writeSetting(Setting setting) { writes.add(setting); }
        public void setFlag(Flag flag) { }

        void fails(Setting setting) { notifyWriteError(WriteError.settingWriteError(setting)); }
        void writes(Setting setting) { notifySettingWritten(setting); }
        void disconnects() { notifyWriteError(WriteError.disconnected()); }
    }

    private final Device device = new Device();
    /**
     * Field initializers run in order, so device already exists when the communicator is built
     * around it.
     */
    private final DeviceCommunicator communicator = new DeviceCommunicator(device);
    private final DeviceCommunicator.Listener listener = new DeviceCommunicator.Listener() {
        public void onConfigReceived(DeviceConfig config) { }
        public void onReadError(ReadError reason) { }
        public void onWriteError(WriteError reason) { heard.add(reason); }
        public void onSettingWritten(Setting setting) { onWritten.run(); heard.add(setting); }
        public void onFlagWritten(Flag flag) { }
    };

    {
        // Instance initializers run after the field initializers above, so communicator is set by
        // now.
        communicator.addListener(listener);
    }

    private static Setting setting(int address) {
        Setting setting = new Setting();
        // Settings differ only by address; most checks use assertSame, but the removal test
        // expects a fresh Setting with the same address to match a queued one.
        setting.setAddress((short) address);
        return setting;
    }

    private Setting nextWrite() throws InterruptedException {
        return writes.poll(10, TimeUnit.SECONDS);
    }

    private Object nextHeard() throws InterruptedException {
        return heard.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void settingIsGivenUpAfterThreeFailedWritesAndTheNextGetsItsOwnTries() throws Exception {
        Setting first = setting(155);
        Setting second = setting(176);
        communicator.writeSettings(List.of(first, second));
        communicator.onDeviceConnected();
        // Three sends of the same object show that the communicator retries a failed setting
        // before moving on.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertSame(first, nextWrite());
            device.fails(first);
        }
        // Only after the third failure does the listener hear a WriteSettingError, and it carries
        // the setting that failed.
        WriteError gaveUp = (WriteError) nextHeard();
        assertSame(first, ((WriteError.WriteSettingError) gaveUp).getSetting());

        // The second setting starts with its own count: one failure is retried and then succeeds.
        assertSame(second, nextWrite());
        device.fails(second);
        assertSame(second, nextWrite());
        device.writes(second);
        assertSame(second, nextHeard());
        // Nothing more is reported; in particular, second's single failure produced no error.
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void disconnectRequeuesTheSettingUntilTheDeviceIsBack() throws Exception {
        Setting first = setting(155);
        communicator.writeSettings(List.of(first));
        communicator.onDeviceConnected();
        assertSame(first, nextWrite());
        device.disconnects();
        // take waits without a timeout; the disconnect reaches the listener as a WriteError.
        assertTrue(heard.take() instanceof WriteError);
        // While disconnected, no write is attempted within 200 ms.
        assertNull(writes.poll(200, TimeUnit.MILLISECONDS));

        // Reconnecting resends the same setting that was in flight when the link dropped.
        communicator.onDeviceConnected();
        assertSame(first, nextWrite());
        device.writes(first);
        assertSame(first, nextHeard());
    }

    @Test
    public void disconnectRightAfterTheLastWriteLeavesNothingToWrite() throws Exception {
        Setting first = setting(155);
        Setting second = setting(176);
        // The disconnect fires inside onSettingWritten, before the setting is added to heard,
        // which is why the error comes first below.
        onWritten = device::disconnects;
        communicator.writeSettings(List.of(first));
        communicator.onDeviceConnected();
        assertSame(first, nextWrite());
        device.writes(first);
        assertTrue(nextHeard() instanceof WriteError);
        assertSame(first, nextHeard());
        // No write follows: first already succeeded, so the disconnect left nothing to requeue.
        assertNull(writes.poll(200, TimeUnit.MILLISECONDS));

        communicator.onDeviceConnected();
        // Settings queued after reconnecting are sent right away.
        communicator.writeSettings(List.of(second));
        assertSame(second, nextWrite());
    }

    @Test
    public void removedSettingsAreNotWritten() throws Exception {
        Setting first = setting(155);
        Setting second = setting(176);
        Setting third = setting(197);
        communicator.writeSettings(List.of(first, second, third));
        // A new object with address 176 removes second, so the match is expected to work without
        // identity.
        communicator.removeSettingsFromWriteQueue(List.of(setting(176)));
        communicator.onDeviceConnected();
        assertSame(first, nextWrite());
        device.writes(first);
        // After first succeeds, third is sent directly and second is skipped.
        assertSame(third, nextWrite());
    }

    @Test
    public void connectionStringErrorsGoToListenersAndOtherSettingErrorsToTheWriteQueue() throws Exception {
        // Never queued through writeSettings; the failure is raised straight on the device.
        IoTConnectionStringSetting connectionString = new IoTConnectionStringSetting("HostName=h");
        device.fails(connectionString);
        // A connection-string failure reaches listeners at once, with no retries.
        assertSame(connectionString, ((WriteError.WriteSettingError) nextHeard()).getSetting());

        Setting first = setting(155);
        communicator.writeSettings(List.of(first));
        communicator.onDeviceConnected();
        assertSame(first, nextWrite());
        device.fails(first);
        // An ordinary setting's first failure is resent without being reported.
        assertSame("retried, not reported", first, nextWrite());
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void wlrIIResults43And40MapToDisconnectedAndFlagErrors() {
        BlockingQueue<Object> errors = new LinkedBlockingQueue<>();
        DeviceAdapter.Listener adapterListener = new DeviceAdapter.Listener() {
            public void onReadError(ReadError reason) { errors.add(reason.getType()); }
            public void onWriteError(WriteError reason) { errors.add(reason); }
            public void onSettingWritten(Setting setting) { }
            public void onFlagWritten(Flag flag) { }
        };
        new WLRIIDeviceAdapterProbe(new NfcHandler(), adapterListener);
        // Expected mapping: reading code 43 becomes Disconnected and -1 becomes GenericError;
        // writing 43 becomes a disconnect, 40 a flag error for CONFIG_UPDATED, and 41 a generic
        // error, in the order the probe feeds them.
        assertEquals(ReadError.Type.Disconnected, errors.poll());
        assertEquals(ReadError.Type.GenericError, errors.poll());
        assertEquals(WriteError.Type.Disconnected, ((WriteError) errors.poll()).getType());
        WriteError flagError = (WriteError) errors.poll();
        assertEquals(WLRIIDeviceAdapter.Flags.CONFIG_UPDATED, ((WriteError.WriteFlagError) flagError).getFlag().getId());
        assertEquals(WriteError.Type.GenericError, ((WriteError) errors.poll()).getType());
    }

    /**
     * Feeds NfcHandler's result codes to a WLRII adapter whose listener is already registered.
     */
    private static class WLRIIDeviceAdapterProbe extends WLRIIDeviceAdapter {
        WLRIIDeviceAdapterProbe(NfcHandler nfcHandler, DeviceAdapter.Listener listener) {
            super(nfcHandler);
            // The listener goes in before the codes are fed, because the queue is then polled
            // without waiting, so the notifications must already be there when the constructor
            // returns.
            addListener(listener);
            onReadingException(43);
            onReadingException(-1);
            onWritingException(43);
            onWritingException(40);
            onWritingException(41);
        }
    }
}
