/*
 * Stands in for the NFC device adapter by turning each adapter request into a signal for a state
 * machine that an operator drives by typing signal names into a text debug shell. The overridden
 * adapter calls first check that the shell is running, then send a signal that carries the request
 * in its payload. The state machine handlers prompt the operator, keep the request in progress,
 * and on the operator's answer report the outcome through the inherited notify methods. getConfig
 * is the one blocking call: it waits on a latch that a handler releases after storing either a
 * canned network configuration or null. The adapter is a lazily created singleton, and startShell
 * must run before the overridden adapter calls.
 */
package com.alrora.evityfields.device.mock;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.jayway.annostatemachine.SignalPayload;
import com.jayway.annostatemachine.StateMachineEventListener;
import com.alrora.evityfields.converter.SettingToUiSettingConverter;
import com.alrora.evityfields.device.DeviceAdapter;
import com.alrora.evityfields.device.DeviceConfig;
import com.alrora.evityfields.device.Flag;
import com.alrora.evityfields.device.IoTConnectionStringSetting;
import com.alrora.evityfields.device.ReadError;
import com.alrora.evityfields.device.WLRII.WLRIIDeviceConfig;
import com.alrora.evityfields.device.WriteError;
import com.alrora.evityfields.device.mock.generated.MockAdapterStateMachineImpl;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.onboarding.OnboardingActivity;
import com.alrora.evityfields.ui.model.UiSetting;
import com.alrora.evityfields.utils.DebugBridge;
import com.alrora.evityfields.utils.DebugShell;
import com.alrora.evityfields.utils.SafePayloadGet;
import com.alrora.evityfields.utils.SelfSendingStateMachine;

import dk.dravavia.nfctool.device.Device;
import dk.dravavia.nfctool.setting.Setting;
import dk.dravavia.nfctool.setting.Unit;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also acts as the state machine's event listener, which startShell registers, so every dispatched
 * signal and state change is logged and echoed to the shell.
 */
public class MockDeviceAdapter extends DeviceAdapter implements StateMachineEventListener {

    /**
     * Port handed to DebugBridge together with the shell in startShell.
     */
    public static final int DEFAULT_PORT = 3990;
    private static final String DEFAULT_IP = "1.1.1.1";
    private static final String TAG = MockDeviceAdapter.class.getSimpleName();
    private static final String DEFAULT_GATEWAY = "1.1.1.1";
    private static final String DEFAULT_SUBNET_MASK = "1.1.1.1";
    private static final String DEFAULT_DNS = "1.1.1.1";
    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static MockDeviceAdapter sInstance;
    private DebugBridge debugBridge;
    private AccessShell shell;
    private MockAdapterStateMachineImpl stateMachine;
    private DeviceConfig deviceConfig;
    /**
     * Replaced with a fresh one-count latch on each getConfig call; setMockConfig counts it down,
     * so it is null until the first getConfig.
     */
    private CountDownLatch getConfigLatch;
    /**
     * Set true only at the end of startShell and cleared first thing in stopShell; every
     * overridden adapter call checks it through guardNotRunning.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Held weakly, so the adapter does not keep the activity reachable; until
     * setOnboardingActivity is called it refers to nothing.
     */
    private WeakReference<OnboardingActivity> onboardingActivityRef = new WeakReference<>(null);

    private MockDeviceAdapter() {
    }

    /**
     * Lazily creates the single instance on first use; every later call returns that same object.
     */
    public static MockDeviceAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new MockDeviceAdapter();
        }
        return sInstance;
    }

    /**
     * A null debugBridge means a first start or a start after stopShell, so the state machine, the
     * shell bound to it, and the bridge are built in that order, since each needs the one before.
     * Later calls reuse them, but Start is sent again each time.
     */
    public void startShell() {
        if (debugBridge == null) {
            stateMachine = new MockAdapterStateMachineImpl(this);
            stateMachine.init(MockAdapterStateMachine.State.NotStarted, this);
            shell = new AccessShell(stateMachine);
            debugBridge = new DebugBridge(shell, DEFAULT_PORT);
        }
        // Start is sent before isRunning is set, so a guarded call made while the bridge is
        // starting is still rejected.
        stateMachine.send(MockAdapterStateMachine.Signal.Start);
        debugBridge.start();
        isRunning.set(true);
    }

    public void stopShell() {
        // Cleared before teardown so guarded calls fail with IllegalStateException instead of
        // reaching a state machine that is being shut down.
        isRunning.set(false);
        if (debugBridge != null) {
            debugBridge.stop();
        }
        // Nulling the bridge makes the next startShell rebuild the state machine, shell and
        // bridge; the shell field itself is kept until then.
        debugBridge = null;
        if (stateMachine != null) {
            stateMachine.shutDown();
            stateMachine = null;
        }
    }

    @Override
    public DeviceConfig getConfig(Tag tag) {
        // Blocks the calling thread until the shell operator sends ReadError, DeviceDisconnected
        // or Success and the matching handler releases the latch, so it must not be called from a
        // thread those handlers depend on.
        guardNotRunning();
        // A new latch per call, so an earlier release cannot satisfy this wait.
        getConfigLatch = new CountDownLatch(1);
        stateMachine.send(MockAdapterStateMachine.Signal.GetConfig, new SignalPayload().put(MockAdapterStateMachine.KEY_TAG, tag));
        try {
            getConfigLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Holds whatever the last setMockConfig stored: the mock configuration after Success, or
        // null after ReadError or DeviceDisconnected. If the wait is interrupted, it may still
        // hold the value from an earlier call.
        return deviceConfig;
    }

    /**
     * Stores the configuration that getConfig returns and releases its wait; getConfig must
     * already have created the latch, or this call fails on a null latch.
     */
    protected void setMockConfig(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
        this.getConfigLatch.countDown();
    }

    @Override
    public void startListening() {
        guardNotRunning();
        stateMachine.send(MockAdapterStateMachine.Signal.StartListening);
    }

    /**
     * Throws unless startShell has run and stopShell has not run since.
     */
    private void guardNotRunning() {
        if (!isRunning.get()) {
            throw new IllegalStateException("The debug bridge is not running");
        }
    }

    @Override
    public void stopListening() {
        guardNotRunning();
        stateMachine.send(MockAdapterStateMachine.Signal.StopListening);
    }

    @Override
    public void writeIoTHubConnectionString(String connString) {
        guardNotRunning();
        stateMachine.send(
                MockAdapterStateMachine.Signal.WriteIoTHubConnectionString,
                new SignalPayload().put(MockAdapterStateMachine.KEY_CONN_STRING, connString));
    }

    @Override
    public void setFlag(Flag flag) {
        guardNotRunning();
        stateMachine.send(
                MockAdapterStateMachine.Signal.SetFlag,
                new SignalPayload().put(MockAdapterStateMachine.KEY_FLAG, flag));
    }

    @Override
    public void writeSetting(Setting setting) {
        guardNotRunning();
        stateMachine.send(
                MockAdapterStateMachine.Signal.WriteSetting,
                new SignalPayload().put(MockAdapterStateMachine.KEY_SETTING, setting));
    }

    @Override
    public void onDispatchingSignal(Object currentState, Object signal) {
        // Logs the signal before the state it arrives in, for example "GetConfig ----> [ Listening
        // ]".
        Logger.d(TAG, String.format("%s ----> [ %s ]", signal, currentState));
        if (shell != null) {
            shell.onDispatchingSignal(currentState,signal);
        }
    }

    @Override
    public void onChangingState(Object oldState, Object newState) {
        Logger.d(TAG, String.format("[ %s ] to [ %s ]", oldState, newState));

        if (shell != null) {
            shell.onChangingState(oldState,newState);
        }
    }

    /**
     * Dropped without output when no shell exists yet, that is, before the first startShell.
     */
    public void prompt(String msg) {
        if (shell != null) {
            shell.prompt(msg);
        }
    }


    public void setOnboardingActivity(OnboardingActivity activity) {
        this.onboardingActivityRef = new WeakReference<>(activity);
    }

    /**
     * Rebuilds everything from scratch, because stopShell nulls the bridge that startShell checks.
     */
    public void reset() {
        stopShell();
        startShell();
    }

    private void onDeviceConnected() {
        // If no activity was set, or the weak reference has been cleared, nothing is injected.
        OnboardingActivity activity = this.onboardingActivityRef.get();
        if (activity != null) {
            Intent intent = new Intent();
            Tag tag = null;

            // Tag.createMockTag is hidden from the public API, so it is reached via reflection
            try {
                Method m = Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class);
                // The mock tag gets the single-byte id {1}, no technologies and no extras.
                tag = (Tag) m.invoke(null, new byte[]{1}, new int[]{}, new Bundle[]{});
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }

            // The intent is still injected after this error, carrying a null tag extra.
            if (tag == null) {
                Logger.e(TAG, "Couldn't create mock tag intent");
            }

            intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
            activity.injectNewIntent(intent);
        }
    }

    /**
     * Pairs the four mock network settings with a device whose id is 1, plus fixed serial number
     * and UID strings, in a WLRIIDeviceConfig.
     */
    private DeviceConfig createMockDeviceConfig() {
        List<UiSetting> uiNetworkSetting =
                createMockNetworkConfig();

        Device device = new Device();
        device.setId(1);
        device.setSerialNumber("mockserialnumber");
        device.setWlrUID("mockuid");

        return new WLRIIDeviceConfig(uiNetworkSetting, device);
    }

    /**
     * Builds four settings that share group 1, the same metadata value and a dimensionless unit,
     * differing only in address, header and default value. Their order (IP address, subnet mask,
     * gateway, DNS server) is kept in the returned UI list.
     */
    private List<UiSetting> createMockNetworkConfig() {
        List<Setting> settings = new ArrayList<>();

        Setting ipSetting = new Setting();
        Setting subnetSetting = new Setting();
        Setting gatewaySetting = new Setting();
        Setting dnsSetting = new Setting();

        ipSetting.setAddress((short) 155);
        ipSetting.setGroup((short) 1);
        ipSetting.setHeader("IP Address");
        ipSetting.setMetaData((short) 18209);
        ipSetting.setUnit(Unit.DIMENSIONLESS);
        ipSetting.setValue(DEFAULT_IP);

        subnetSetting.setAddress((short) 176);
        subnetSetting.setGroup((short) 1);
        subnetSetting.setHeader("Subnet Mask");
        subnetSetting.setMetaData((short) 18209);
        subnetSetting.setUnit(Unit.DIMENSIONLESS);
        subnetSetting.setValue(DEFAULT_SUBNET_MASK);

        gatewaySetting.setAddress((short) 197);
        gatewaySetting.setGroup((short) 1);
        gatewaySetting.setHeader("Default Gateway");
        gatewaySetting.setMetaData((short) 18209);
        gatewaySetting.setUnit(Unit.DIMENSIONLESS);
        gatewaySetting.setValue(DEFAULT_GATEWAY);

        dnsSetting.setAddress((short) 218);
        dnsSetting.setGroup((short) 1);
        dnsSetting.setHeader("DNS Server");
        dnsSetting.setMetaData((short) 18209);
        dnsSetting.setUnit(Unit.DIMENSIONLESS);
        dnsSetting.setValue(DEFAULT_DNS);

        settings.add(ipSetting);
        settings.add(subnetSetting);
        settings.add(gatewaySetting);
        settings.add(dnsSetting);

        return generateUiSettings(settings);
    }

    /**
     * Converts one setting to one UiSetting in the same order; a null list gives an empty list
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


    /**
     * For example, the IP setting built above is described as "Setting - Header: IP Address Group
     * #1".
     */
    private static String describe(Setting setting) {
        return String.format("Setting - Header: %s Group #%d", setting.getHeader(), setting.getGroup());
    }

    private static String describe(Flag flag) {
        // SETTINGS_UPDATED gets a fixed text; any other flag shows its numeric id, for example
        // "Flag - id: 3".
        if (flag.getId() != Flag.SETTINGS_UPDATED) {
            return String.format("Flag - id: %d", flag.getId());
        } else {
            return "Flag - Config updated";
        }
    }


    /**
     * Connects the debug bridge's text lines to the state machine: each line that names a Signal
     * is sent without a payload. State machine events are written back to the same output.
     */
    private static class AccessShell implements DebugShell {

        private final MockAdapterStateMachineImpl stateMachine;
        private PrintWriter output;
        private String signalsHelp;

        private AccessShell(MockAdapterStateMachineImpl stateMachine) {
            this.stateMachine = stateMachine;
            // The help text is built once, at construction, from every Signal constant.
            generateSignalsHelp(MockAdapterStateMachine.Signal.values());
        }

        private void generateSignalsHelp(MockAdapterStateMachine.Signal[] signals) {
            StringBuilder sb = new StringBuilder();
            sb.append("--- Available Signals ---\n");
            for (MockAdapterStateMachine.Signal signal : signals) {
                sb.append(signal.toString());
                sb.append("\n");
            }
            // A trailing blank line separates the list from whatever the shell prints next.
            sb.append("\n");
            signalsHelp = sb.toString();
        }

        @Override
        public void init(PrintWriter output) {
            this.output = output;
        }

        @Override
        public boolean interpret(String msg) throws IOException {
            Logger.d(TAG, "<- " + msg);

            // A null line returns false instead of true, the only case that does.
            if (msg == null) {
                return false;
            }

            try {
                // valueOf needs the exact, case-sensitive constant name, so "getconfig" fails and
                // leads to the help text.
                MockAdapterStateMachine.Signal signal =
                        MockAdapterStateMachine.Signal.valueOf(msg);
                output.println(
                        String.format(
                                "Sending signal %s",
                                signal));
                // Sent with an empty payload, so a GetConfig typed here carries no tag, unlike the
                // one sent by MockDeviceAdapter.getConfig.
                stateMachine.send(signal);

            } catch (IllegalArgumentException e) {
                output.println("No such signal");
                output.println(signalsHelp);
            }
            return true;
        }

        /**
         * These three methods check for a null output, unlike interpret, because events can arrive
         * before the bridge calls init.
         */
        public void onDispatchingSignal(Object currentState, Object signal) {
            if (output != null) {
                output.println(String.format("%s ----> [ %s ]", signal, currentState));
                output.flush();
            }
        }

        public void onChangingState(Object oldState, Object newState) {
            if (output != null) {
                output.println(String.format("[ %s ] to [ %s ]", oldState, newState));
                output.flush();
            }
        }

        public void prompt(String prompt) {
            if (output != null) {
                output.println(prompt);
                output.flush();
            }
        }


    }

    /**
     * Keeps at most one request in progress per kind (setting, flag, connection string). The
     * handler that records a request stores it, and each failure or success handler reports it and
     * then clears it.
     */
    public static class MockAdapterStateMachine extends SelfSendingStateMachine {

        /**
         * Payload keys shared with MockDeviceAdapter, which fills them when sending signals.
         */
        static final String KEY_TAG = "tag";
        static final String KEY_SETTING = "setting";
        static final String KEY_CONN_STRING = "connString";
        static final String KEY_FLAG = "flag";

        public enum Signal {
            Start, StartListening, StopListening, GetConfig, DeviceConnected, DeviceDisconnected,
            ReadError, Success, WriteSetting, SetFlag, WriteError, WriteIoTHubConnectionString
        }

        public enum State {NotStarted, NotListening, Listening, DeviceConnected, GettingConfig, WritingSetting, WritingIoTHubConnectionString, SettingFlag, MissedRequest}

        private final MockDeviceAdapter callback;
        private Setting settingBeingWritten;
        private Flag flagBeingWritten;
        private IoTConnectionStringSetting iOTConnectionStringSettingBeingWritten;

        public MockAdapterStateMachine(MockDeviceAdapter callback) {
            this.callback = callback;
        }

        protected void deviceConnected(SignalPayload payload) {
            callback.onDeviceConnected();
        }

        /**
         * setMockConfig has already dropped the latch to zero, so the further countDown leaves it
         * at zero.
         */
        protected void failGetConfigOnReadError(SignalPayload payload) {
            callback.notifyReadError(ReadError.genericError());
            callback.setMockConfig(null);
            callback.getConfigLatch.countDown();
        }

        protected void failGetConfigDeviceDisconnect(SignalPayload payload) {
            callback.notifyReadError(ReadError.disconnected());
            // Stores null, which also releases the waiting getConfig call.
            callback.setMockConfig(null);
        }

        protected void onEnterGettingConfig() {
            callback.prompt("Send one of the following: ReadError, Success");
        }

        /**
         * The configuration must be stored before the latch opens, because getConfig reads it
         * right after its wait returns.
         */
        protected void getConfigSuccess(SignalPayload payload) {
            callback.setMockConfig(callback.createMockDeviceConfig());
            callback.getConfigLatch.countDown();
        }

        /**
         * Reads the setting from the payload, shows it to the operator with the allowed answers,
         * and keeps it so that the outcome handler can report that same setting.
         */
        protected void writeSetting(SignalPayload<Signal> payload) {
            Setting setting = (Setting) SafePayloadGet.get(payload, KEY_SETTING);
            this.callback.prompt("Write setting request on setting " + describe(setting));
            this.callback.prompt("Send Success, DeviceDisconnected or WriteError");
            this.settingBeingWritten = setting;
        }

        protected void settingFailedWithWriteError(SignalPayload payload) {
            callback.notifyWriteError(WriteError.settingWriteError(settingBeingWritten));
            // Clearing after reporting keeps a later outcome from referring to this setting.
            this.settingBeingWritten = null;
        }

        protected void settingWriteFailedOnDisconnect(SignalPayload payload) {
            callback.notifyWriteError(WriteError.disconnected());
            this.settingBeingWritten = null;
        }

        protected void settingWriteSuccess(SignalPayload payload) {
            callback.notifySettingWritten(settingBeingWritten);
            this.settingBeingWritten = null;
        }

        protected void writeIoTConnString(SignalPayload<Signal> payload) {
            // A payload without a connection string gives null, which is still wrapped in an
            // IoTConnectionStringSetting.
            String connString = payload.getString(KEY_CONN_STRING, null);
            this.callback.prompt("Write IoT Hub Connection String request with value " + connString);
            this.callback.prompt("Send Success, DeviceDisconnected or WriteError");
            this.iOTConnectionStringSettingBeingWritten = new IoTConnectionStringSetting(connString);
        }

        protected void writeIoTConnStringFailedWithWriteError(SignalPayload payload) {
            callback.notifyWriteError(WriteError.settingWriteError(iOTConnectionStringSettingBeingWritten));
            this.iOTConnectionStringSettingBeingWritten = null;
        }

        protected void writeIoTConnStringFailedOnDisconnect(SignalPayload payload) {
            callback.notifyWriteError(WriteError.disconnected());
            this.iOTConnectionStringSettingBeingWritten = null;
        }

        protected void writeIoTConnStringSuccess(SignalPayload payload) {
            callback.notifySettingWritten(iOTConnectionStringSettingBeingWritten);
            this.iOTConnectionStringSettingBeingWritten = null;
        }

        /**
         * Keeps the flag so that the outcome handler can report that same flag.
         */
        protected void setFlag(SignalPayload<Signal> payload) {
            Flag flag = (Flag) SafePayloadGet.get(payload, KEY_FLAG);
            this.callback.prompt("Set flag request " + describe(flag));
            this.callback.prompt("Send Success, DeviceDisconnected or WriteError");
            this.flagBeingWritten = flag;
        }

        protected void setFlagFailedWithWriteError(SignalPayload payload) {
            callback.notifyWriteError(WriteError.flagWriteError(flagBeingWritten));
            this.flagBeingWritten = null;
        }

        protected void setFlagWriteFailedOnDisconnect(SignalPayload payload) {
            callback.notifyWriteError(WriteError.disconnected());
            this.flagBeingWritten = null;
        }

        protected void setFlagWriteSuccess(SignalPayload payload) {
            callback.notifyFlagWritten(flagBeingWritten);
            this.flagBeingWritten = null;
        }

        protected void onEnterListening() {
            this.callback.prompt("Listening for devices - send 'DeviceConnected'");
        }



        protected void start(SignalPayload payload) {
        }

        protected void startListening(SignalPayload payload) {

        }

        protected void stopListening(SignalPayload payload) {

        }

        protected void disconnectDeviceNotListening(){

        }

        protected void disconnectDevice(SignalPayload payload){

        }

        protected void getConfig(SignalPayload payload) {

        }

        /**
         * Returns true whatever the input; no other member reads it.
         */
        public boolean stayInMissedRequest() {
            return true;
        }

        public void flagWhenRequestCantBeHandled() {
        }
    }

}
