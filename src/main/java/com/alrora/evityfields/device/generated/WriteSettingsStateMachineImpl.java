/*
 * Runs a state machine that writes settings to a device, driven by signals. send stamps each
 * signal on a payload and passes it to a BackgroundQueueDispatcher, which calls
 * MachineCallback.dispatchBlocking. That callback runs dispatchSignal and switches to whatever
 * state the current state's handler returned. Each handler tests the signal, then calls a guard
 * method inherited from WriteSettingsStateMachine, and a true result picks the target state.
 * switchState runs exit and enter hooks, then auto-connections that can chain further switches
 * without any signal. init must run before send, and after shutDown no further signals are
 * dispatched.
 */
package com.alrora.evityfields.device.generated;

import com.jayway.annostatemachine.Config;
import com.jayway.annostatemachine.DispatchCallback;
import com.jayway.annostatemachine.MainThreadPoster;
import com.jayway.annostatemachine.NoOpMainThreadPoster;
import com.jayway.annostatemachine.NullEventListener;
import com.jayway.annostatemachine.PayloadModifier;
import com.jayway.annostatemachine.SignalDispatcher;
import com.jayway.annostatemachine.SignalPayload;
import com.jayway.annostatemachine.StateMachineEventListener;
import com.jayway.annostatemachine.StateMachineFront;
import com.jayway.annostatemachine.dispatchers.BackgroundQueueDispatcher;
import com.jayway.annostatemachine.utils.StateMachineLogger;
import com.alrora.evityfields.device.WriteSettingsStateMachine;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class WriteSettingsStateMachineImpl extends WriteSettingsStateMachine implements StateMachineFront<WriteSettingsStateMachine.Signal> {
    /**
     * Stays null until init calls switchState for the first time; switchState skips the exit hook
     * while it is null.
     */
    private WriteSettingsStateMachine.State mCurrentState;

private StateMachineLogger mLogger;

private DispatchCallback mDispatchCallback;

private StateMachineEventListener mEventListener;

/**
 * Set to -1 by init.
 */
int mSharedId;

private SignalDispatcher mSignalDispatcher;

private MainThreadPoster mMainThreadPoster;

private AtomicBoolean mIsShutdown;

/**
 * send throws IllegalStateException while this is true, so init must be called before any signal
 * is sent.
 */
private boolean mWaitingForInit = true;
    /**
     * Gives the logger, poster and shutdown flag values up front; the dispatcher, dispatch
     * callback and event listener stay null until init.
     */
    public WriteSettingsStateMachineImpl(Callback callback) {
            super(callback);
            mLogger = Config.get().getLogger();
            mMainThreadPoster = new NoOpMainThreadPoster();
            mIsShutdown = new AtomicBoolean(false);
        }

    /**
     * The listener must be assigned before switchState, because switchState calls mEventListener
     * first. Entering the initial state also runs its auto-connection: init(State.Init) calls
     * Initialize, and if that returns true the machine is already in Idle when init returns.
     */
    public void init(State initialState, StateMachineEventListener eventListener, MainThreadPoster mainThreadPoster) {
        mMainThreadPoster = mainThreadPoster != null ? mainThreadPoster : new NoOpMainThreadPoster();
        mDispatchCallback = new MachineCallback(this, mLogger);
        mSharedId = -1;
        mSignalDispatcher = new BackgroundQueueDispatcher();
        
        mEventListener = eventListener != null ? eventListener : new NullEventListener();
        mWaitingForInit = false;
        switchState(initialState);
        
    }

    /**
     * A null listener or poster passed here is replaced by init with NullEventListener or
     * NoOpMainThreadPoster.
     */
    public void init(State initialState, StateMachineEventListener eventListener) {
        init(initialState, eventListener, null);
    }

    public void init(State initialState) {
        init(initialState, null, null);
    }

    public void init(State initialState, MainThreadPoster mainThreadPoster) {
        init(initialState, null, mainThreadPoster);
    }

    /**
     * Runs on the dispatcher's callback, not on the sender's thread. The current state's handler
     * runs first and returns a target state or null. The global RemoveSettings and RequestWrite
     * handlers then run in every state, their results are ignored, and they never cause a
     * transition themselves.
     */
    private WriteSettingsStateMachine.State dispatchSignal(Enum signal, SignalPayload payload) {
        WriteSettingsStateMachine.State ret = null;
        mEventListener.onDispatchingSignal(mCurrentState, signal);
        switch (mCurrentState) {
            
            case Init:
                ret = handleSignalInInit(signal, payload);
                break;
            
            case Idle:
                ret = handleSignalInIdle(signal, payload);
                break;
            
            case WaitForDevice:
                ret = handleSignalInWaitfordevice(signal, payload);
                break;
            
            case WriteSetting:
                ret = handleSignalInWritesetting(signal, payload);
                break;
            
            case WritingSetting:
                ret = handleSignalInWritingsetting(signal, payload);
                break;
            
            case NoRetriesLeftOnSetting:
                ret = handleSignalInNoretriesleftonsetting(signal, payload);
                break;
            
        }
        // Global signal handlers run regardless of the current state
        if (signal.equals(Signal.RemoveSettings)) {
             removeSettings((SignalPayload<Signal>) payload);
         }
         if (signal.equals(Signal.RequestWrite)) {
             addSettingsToQueue((SignalPayload<Signal>) payload);
         }
         return ret;
    }
    
    /**
     * Init reacts to no signals; it is left only through its auto-connection.
     */
    private WriteSettingsStateMachine.State handleSignalInInit(Enum signal, SignalPayload payload) {
        WriteSettingsStateMachine.State ret = null;
        
        return ret;
        
    }
    
    private WriteSettingsStateMachine.State handleSignalInIdle(Enum signal, SignalPayload payload) {
        WriteSettingsStateMachine.State ret = null;
        
         // The && ensures the guard startWriteSession is called only for SettingAdded; if it
         // returns false, the machine stays in Idle.
         if (signal.equals(Signal.SettingAdded)
                    && (startWriteSession((SignalPayload<Signal>) payload))) {
                 ret = State.WaitForDevice;
                 return ret;
         }
        return ret;
        
    }
    
    private WriteSettingsStateMachine.State handleSignalInWaitfordevice(Enum signal, SignalPayload payload) {
        WriteSettingsStateMachine.State ret = null;
        
         if (signal.equals(Signal.DeviceConnected)
                    && (onDeviceConnected((SignalPayload<Signal>) payload))) {
                 ret = State.WriteSetting;
                 return ret;
         }
        return ret;
        
    }
    
    /**
     * Checks run in order and the first matching true guard wins. Example: DeviceDisconnected with
     * startWriteWhenDeviceConnects true returns WaitForDevice. That state's auto-connection can
     * then switch straight back to WriteSetting if startWritingIfDeviceAlreadyConnected returns
     * true.
     */
    private WriteSettingsStateMachine.State handleSignalInWritesetting(Enum signal, SignalPayload payload) {
        WriteSettingsStateMachine.State ret = null;
        
         if (signal.equals(Signal.AllSettingsWritten)
                    && (allSettingsWritten((SignalPayload<Signal>) payload))) {
                 ret = State.Idle;
                 return ret;
         }
         if (signal.equals(Signal.DeviceDisconnected)
                    && (startWriteWhenDeviceConnects((SignalPayload<Signal>) payload))) {
                 ret = State.WaitForDevice;
                 return ret;
         }
         if (signal.equals(Signal.HaveSettingToWrite)
                    && (doWriteSetting((SignalPayload<Signal>) payload))) {
                 ret = State.WritingSetting;
                 return ret;
         }
        return ret;
        
    }
    
    private WriteSettingsStateMachine.State handleSignalInWritingsetting(Enum signal, SignalPayload payload) {
        WriteSettingsStateMachine.State ret = null;
        
         // onSettingWriteFailed is asked first, and true means retry in WriteSetting.
         // onAllRetriesUsed is consulted only if that returns false. If both return false, the
         // state does not change.
         if (signal.equals(Signal.OnSettingWriteError)) {
             if (onSettingWriteFailed((SignalPayload<Signal>) payload)) {
                     ret = State.WriteSetting;
                     return ret;
             }
             if (onAllRetriesUsed((SignalPayload<Signal>) payload)) {
                     ret = State.NoRetriesLeftOnSetting;
                     return ret;
             }
         }
         if (signal.equals(Signal.DeviceDisconnected)
                    && (retryWriteWhenDeviceConnects((SignalPayload<Signal>) payload))) {
                 ret = State.WaitForDevice;
                 return ret;
         }
         if (signal.equals(Signal.OnSettingWriteSuccess)
                    && (onSettingWritten((SignalPayload<Signal>) payload))) {
                 ret = State.WriteSetting;
                 return ret;
         }
        return ret;
        
    }
    
    /**
     * Handles no signals; this state is left only through its auto-connection in
     * callAutoConnectionsForNoRetriesLeftOnSetting.
     */
    private WriteSettingsStateMachine.State handleSignalInNoretriesleftonsetting(Enum signal, SignalPayload payload) {
        WriteSettingsStateMachine.State ret = null;
        
        return ret;
        
    }
    @Override
    public synchronized void send(Signal signal, SignalPayload payload) {
        if (mWaitingForInit) {
            throw new IllegalStateException("Missing call to init");
        }

        if (mIsShutdown.get()) {
            // A new Exception is built only to give the log a stack trace; the signal is dropped.
            mLogger.e("WriteSettingsStateMachineImpl", "Send called after shut down", new Exception("Ignoring signal " + signal + " - state machine has been shut down"));
            return;
        }

        if (payload == null) {
            payload = new SignalPayload<Signal>();
        }
        PayloadModifier.setSignalOnPayload(signal, payload);

        mSignalDispatcher.dispatch(signal, payload, mDispatchCallback, mLogger);
    }
    @Override
    public void send(Signal signal) {
        send(signal, null);
    }
    /**
     * Recursive: the listener is told first, then the exit hook of the old state runs, then the
     * enter hook of the new one, then its auto-connection. Example: entering WaitForDevice with
     * startWritingIfDeviceAlreadyConnected true nests switchState(WriteSetting), which exits
     * WaitForDevice and calls onEnterWriteSetting. WriteSetting has no auto-connection, so the
     * chain ends there.
     */
    private void switchState(State targetState) {
        mEventListener.onChangingState(mCurrentState, targetState);
        if (mCurrentState != null) {
            handleOnExit(mCurrentState);
        }

        mCurrentState = targetState;
        handleOnEnter(mCurrentState);
        
        WriteSettingsStateMachine.State targetAfterAutoSwitch = callAutoConnections(targetState);

        if (targetAfterAutoSwitch != null) {
            
            switchState(targetAfterAutoSwitch);
        }
    }

    private void handleOnEnter(State state) {
        switch (state) {
            
            // WriteSetting is the only state with an enter action; every other case does nothing.
            case WriteSetting: onEnterWriteSetting();
                break;
            
            case Init:
                break;
            
            case Idle:
                break;
            
            case WaitForDevice:
                break;
            
            case WritingSetting:
                break;
            
            case NoRetriesLeftOnSetting:
                break;
            
        }
    }

    /**
     * Every state's exit case is empty, so leaving a state has no side effect beyond the listener
     * call in switchState.
     */
    private void handleOnExit(State state) {
        switch (state) {
            
            case Init:
                break;
            
            case Idle:
                break;
            
            case WaitForDevice:
                break;
            
            case WriteSetting:
                break;
            
            case WritingSetting:
                break;
            
            case NoRetriesLeftOnSetting:
                break;
            
        }
    }
    /**
     * The flag is set before the dispatcher stops, so callbacks already queued see it in
     * dispatchBlocking and skip dispatch.
     */
    public void shutDown() {
        mIsShutdown.set(true);
        mSignalDispatcher.shutDown();
    }
    /**
     * Each auto-connection gets a fresh empty payload with no signal. Idle, WriteSetting and
     * WritingSetting have no case here and return null, which ends the switchState chain.
     */
    private WriteSettingsStateMachine.State callAutoConnections(State state) {
        SignalPayload<Signal> payload = new SignalPayload<Signal>();
        WriteSettingsStateMachine.State ret = null;
        switch (state) {
            
            case Init:
                ret = callAutoConnectionsForInit(payload);
                break;
            
            case WaitForDevice:
                ret = callAutoConnectionsForWaitForDevice(payload);
                break;
            
            case NoRetriesLeftOnSetting:
                ret = callAutoConnectionsForNoRetriesLeftOnSetting(payload);
                break;
            
        }
        return ret;
    }

    private WriteSettingsStateMachine.State callAutoConnectionsForInit(SignalPayload<Signal> payload) {
            WriteSettingsStateMachine.State ret = null;
            
                if (Initialize(payload)) {
                    ret = State.Idle;
                    return ret;
                }
            
            return ret;
        }

    private WriteSettingsStateMachine.State callAutoConnectionsForWaitForDevice(SignalPayload<Signal> payload) {
            WriteSettingsStateMachine.State ret = null;
            
                if (startWritingIfDeviceAlreadyConnected(payload)) {
                    ret = State.WriteSetting;
                    return ret;
                }
            
            return ret;
        }

    /**
     * If notifySettingWriteFailure returns false, the machine stays in NoRetriesLeftOnSetting,
     * which has no signal handlers to leave it.
     */
    private WriteSettingsStateMachine.State callAutoConnectionsForNoRetriesLeftOnSetting(SignalPayload<Signal> payload) {
            WriteSettingsStateMachine.State ret = null;
            
                if (notifySettingWriteFailure(payload)) {
                    ret = State.WriteSetting;
                    return ret;
                }
            
            return ret;
        }

    // Holds the machine weakly so the dispatcher does not keep it alive
    private static class MachineCallback implements DispatchCallback {
            private final WeakReference<WriteSettingsStateMachineImpl> mStateMachineRef;
            private final StateMachineLogger mLogger;

            public MachineCallback(WriteSettingsStateMachineImpl stateMachine, StateMachineLogger logger) {
                mStateMachineRef = new WeakReference<WriteSettingsStateMachineImpl>(stateMachine);
                mLogger = logger;
            }
            @Override
            public void dispatchBlocking(Enum signal, SignalPayload payload) {
                try {
                    WriteSettingsStateMachineImpl machine = mStateMachineRef.get();

                    // The reference is null once the machine has been garbage-collected; a
                    // shut-down machine is also skipped, so queued signals are dropped with a
                    // warning.
                    if (machine != null && !machine.mIsShutdown.get()) {
                        Enum targetState = machine.dispatchSignal(signal, payload);
                        if (targetState != null) {
                            machine.switchState((State) targetState);
                        }
                    } else {
                        mLogger.w("WriteSettingsStateMachineImpl", "State machine is garbage collected or shut down - not calling dispatch on " + signal);
                    }
                } catch (Throwable t) {
                    mLogger.e("WriteSettingsStateMachineImpl", "Error when dispatching signal", t);
                }
            }
        }
}
