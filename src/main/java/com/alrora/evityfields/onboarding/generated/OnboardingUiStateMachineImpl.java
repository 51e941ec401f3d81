/*
 * Runs the onboarding screen flow as a state machine over the State enum. Callers pass signals to
 * send, and a background dispatcher later hands each one to dispatchSignal on the dispatch thread.
 * dispatchSignal routes the signal to the current state's handler, which calls guard or action
 * methods inherited from OnboardingUiStateMachine and returns the next state or null; most of
 * those calls are posted to the main thread through callConnectionOnMainThread. switchState then
 * records the new state, runs its enter action and follows automatic transitions for Init and
 * CardsInitialized without waiting for a signal. init must be called before send, and shutDown
 * stops further dispatching.
 */
package com.alrora.evityfields.onboarding.generated;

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
import com.alrora.evityfields.authentication.AuthenticationManager;
import com.alrora.evityfields.device.DeviceCommunicator;
import com.alrora.evityfields.net.backend.Backend;
import com.alrora.evityfields.onboarding.OnboardingActivity;
import com.alrora.evityfields.onboarding.OnboardingModel;
import com.alrora.evityfields.onboarding.OnboardingUiStateMachine;
import com.alrora.evityfields.onboarding.cards.OnboardingCard;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callers drive the machine only through send and shutDown, plus the two init overloads.
 * mCurrentState is written only by switchState, which runs from init's posted task, from the
 * dispatch callback or from its own recursion.
 */
public class OnboardingUiStateMachineImpl extends OnboardingUiStateMachine implements StateMachineFront<OnboardingUiStateMachine.Signal> {

    /**
     * Starts true, so any send before init throws IllegalStateException; init clears it only after
     * the dispatcher and callback that send uses have been assigned.
     */
    private boolean mWaitingForInit = true;

    private StateMachineLogger mLogger = Config.get().getLogger();

    /**
     * The dispatcher is given this callback for every signal. It runs dispatchSignal and, if a
     * target state comes back, switchState, so a whole transition happens inside one
     * dispatchBlocking call.
     */
    private static class MachineCallback implements DispatchCallback {

        /**
         * A weak reference, so the dispatcher holding this callback does not keep the machine
         * reachable; once the machine is collected, queued signals become a logged no-op.
         */
        private final WeakReference<OnboardingUiStateMachineImpl> mStateMachineRef;
        private final StateMachineLogger mLogger;

        public MachineCallback(OnboardingUiStateMachineImpl stateMachine, StateMachineLogger logger) {
            mStateMachineRef = new WeakReference<>(stateMachine);
            mLogger = logger;
        }

        @Override
        public void dispatchBlocking(Enum signal, SignalPayload payload) {
            try {
                OnboardingUiStateMachineImpl stateMachine = mStateMachineRef.get();

                // Checked for each signal, so signals that were queued before shutDown are dropped
                // once the flag is set instead of being run.
                if (stateMachine == null || stateMachine.mIsShutdown.get()) {
                    mLogger.w("OnboardingUiStateMachineImpl",
                            "State machine is garbage collected or shut down - not calling dispatch on " + signal);
                    return;
                }

                // Null means neither the state handler nor the CardClicked fallback accepted the
                // signal; the current state is kept and no enter action runs.
                State nextState = stateMachine.dispatchSignal(signal, payload);
                if (nextState != null) {
                    stateMachine.switchState(nextState);
                }
            } catch (Throwable t) {
                mLogger.e("OnboardingUiStateMachineImpl", "Error when dispatching signal", t);
            }
        }
    }

    /**
     * Replaced in init. Every guard and action given to callConnectionOnMainThread goes through
     * this poster, and that method blocks until the posted runnable has counted down its latch.
     */
    private MainThreadPoster mMainThreadPoster = new NoOpMainThreadPoster();

    private StateMachineEventListener mEventListener;
    private SignalDispatcher mSignalDispatcher;
    private DispatchCallback mDispatchCallback;

    int mSharedId;

    /**
     * Null until the first switchState; the listener's first onChangingState call therefore
     * receives null as the old state, and no exit action runs for it.
     */
    private State mCurrentState;

    /**
     * Read by send on the caller's thread and by dispatchBlocking on the dispatch thread, and set
     * by shutDown, so it is an AtomicBoolean rather than a plain field.
     */
    private AtomicBoolean mIsShutdown = new AtomicBoolean(false);

    public OnboardingUiStateMachineImpl(
			HashMap<Integer, OnboardingCard> cards, 
			OnboardingActivity.StateMachineCallback stateMachineCallback, 
			OnboardingModel onboardingModel, 
			DeviceCommunicator deviceCommunicator, 
			Backend backend, 
			AuthenticationManager authenticationManager) {
		super(cards, stateMachineCallback, onboardingModel, deviceCommunicator, backend, authenticationManager);
	}

    /**
     * Must run before send. A null listener or poster is replaced with NullEventListener or
     * NoOpMainThreadPoster. The starting state is entered on the dispatch thread rather than the
     * caller's, so its enter action and any auto transitions run there; starting from Init, that
     * means setUpCards and then CardsInitialized's guards.
     */
    public void init(final State startingState, StateMachineEventListener eventListener, MainThreadPoster mainThreadPoster) {
        mMainThreadPoster = mainThreadPoster != null ? mainThreadPoster : new NoOpMainThreadPoster();
        mDispatchCallback = new MachineCallback(this, mLogger);

        mSharedId = -1;
        
        mSignalDispatcher = new BackgroundQueueDispatcher();
        mEventListener = eventListener != null ? eventListener : new NullEventListener();

        // Cleared only after the dispatcher, callback and listener exist, because send and the
        // dispatch path use them as soon as this flag is false.
        mWaitingForInit = false;
        
        // Posting switchState to the dispatch thread makes the first write of mCurrentState happen
        // on the same path that dispatchBlocking later uses for every transition.
        mSignalDispatcher.runOnDispatchThread(new Runnable() {
            @Override
            public void run() {
                switchState(startingState);
            }
        }, mLogger);
    }

    /**
     * Same as the three-argument init with no listener, so events go to a NullEventListener.
     */
    public void init(State startingState, MainThreadPoster mainThreadPoster) {
        init(startingState, null, mainThreadPoster);
    }

    /**
     * Synchronized, so concurrent callers hand signals to the dispatcher one at a time. It throws
     * if init has not run. After shutDown it logs with a fresh exception that captures the call
     * site and drops the signal instead of throwing.
     */
    @Override
    public synchronized void send(Signal signal, SignalPayload payload) {
        if (mWaitingForInit) {
            throw new IllegalStateException("Missing call to init");
        }
        if (mIsShutdown.get()) {
            mLogger.e("OnboardingUiStateMachineImpl", "Send called after shut down",
                    new Exception("Ignoring signal " + signal + " - state machine has been shut down"));
            return;
        }

        // A null payload becomes an empty SignalPayload, so handlers and guards always receive a
        // non-null object.
        if (payload == null) {
            payload = new SignalPayload<>();
        }

        // Attaches the signal to the payload before it is queued, so the payload that reaches the
        // guards carries the signal that produced it.
        PayloadModifier.setSignalOnPayload(signal, payload);
        // The transition does not happen inside send; it happens later, when the dispatcher calls
        // dispatchBlocking on mDispatchCallback.
        mSignalDispatcher.dispatch(signal, payload, mDispatchCallback, mLogger);
    }

    @Override
    public void send(Signal signal) {
        send(signal, null);
    }

    /**
     * Returns the next state for one signal, or null to stay. The current state's handler is asked
     * first, and the state-independent CardClicked fallback is tried only if that handler returns
     * null.
     */
    private State dispatchSignal(Enum signal, final SignalPayload payload) {
        // The listener is told about every signal before any guard runs, including signals that
        // end up ignored.
        mEventListener.onDispatchingSignal(mCurrentState, signal);

        State targetState = null;
        // Each case maps to exactly one handler. The Init and CardsInitialized handlers return
        // null for every signal, because those states are normally left through
        // callAutoConnections.
        switch (mCurrentState) {
            case Init:
                targetState = handleSignalInInit(signal, payload);
                break;
            case CardsInitialized:
                targetState = handleSignalInCardsinitialized(signal, payload);
                break;
            case GettingOrganizations:
                targetState = handleSignalInGettingorganizations(signal, payload);
                break;
            case SelectingOrganization:
                targetState = handleSignalInSelectingorganization(signal, payload);
                break;
            case ErrorGettingOrganizations:
                targetState = handleSignalInErrorgettingorganizations(signal, payload);
                break;
            case NoOrganizations:
                targetState = handleSignalInNoorganizations(signal, payload);
                break;
            case SelectingFacility:
                targetState = handleSignalInSelectingfacility(signal, payload);
                break;
            case QuerySetFacility:
                targetState = handleSignalInQuerysetfacility(signal, payload);
                break;
            case WaitForDevice:
                targetState = handleSignalInWaitfordevice(signal, payload);
                break;
            case GetConfig:
                targetState = handleSignalInGetconfig(signal, payload);
                break;
            case DisplayConfig:
                targetState = handleSignalInDisplayconfig(signal, payload);
                break;

            case WaitForDeviceWriteNetworkConfig:
                targetState = handleSignalInWaitfordevicewritenetworkconfig(signal, payload);
                break;
            case WritingNetworkConfig:
                targetState = handleSignalInWritingnetworkconfig(signal, payload);
                break;
            case GettingOnboardingInfo:
                targetState = handleSignalInGettingonboardinginfo(signal, payload);
                break;
            case CouldntGetOnboardingInfo:
                targetState = handleSignalInCouldntgetonboardinginfo(signal, payload);
                break;
            case WriteOnboardingConfigToDevice:
                targetState = handleSignalInWriteonboardingconfigtodevice(signal, payload);
                break;

            case WritingOnboardingConfigToDevice:
                targetState = handleSignalInWritingonboardingconfigtodevice(signal, payload);
                break;

            case ErrorWritingConfig:
                targetState = handleSignalInErrorwritingconfig(signal, payload);
                break;
            case WriteOnboardingConfigFailed:
                targetState = handleSignalInWriteonboardingconfigfailed(signal, payload);
                break;
            case DeviceLostDuringOnboardingConfigWrite:
                targetState = handleSignalInDevicelostduringonboardingconfigwrite(signal, payload);
                break;
            case SettingConfigUpdatedFlag:
                targetState = handleSignalInSettingconfigupdatedflag(signal, payload);
                break;
            case DeviceOnboarded:
                targetState = handleSignalInDeviceonboarded(signal, payload);
                break;

        }

        // CardClicked fallback for any state whose handler declined the signal. The guards are
        // tried in order and the first true one wins: selectOrganizationCardClicked true gives
        // SelectingOrganization and facilityCardClicked is never called; otherwise
        // facilityCardClicked true gives QuerySetFacility; if both are false the state is kept.
        // For example, in SelectingOrganization a CardClicked that
        // selectOrganizationCardClickedWhenSelectingOrg rejects still reaches this check.
        if (targetState == null) {
            if (signal.equals(Signal.CardClicked))
            {
                 if (callConnectionOnMainThread(new Callable<Boolean>() {
                    @Override public Boolean call() throws Exception {
                        return selectOrganizationCardClicked(payload);
                    }
                })) {
                    targetState = State.SelectingOrganization;
                } else if (callConnectionOnMainThread(new Callable<Boolean>() {
                    @Override public Boolean call() throws Exception {
                        return facilityCardClicked(payload);
                    }
                })) {
                    targetState = State.QuerySetFacility;
                } 
            }
        }
        
        return targetState;
    }

    /**
     * GetOrganizationsFailure runs errorGettingOrganizations and always moves to
     * ErrorGettingOrganizations. GetOrganizationsSuccess tries three guards in order and stops at
     * the first true one: onlyOneOrganization leads to QuerySetFacility, noOrganizations to
     * NoOrganizations, and multipleOrganizations to SelectingOrganization. If all three are false,
     * or for any other signal, null keeps the state.
     */
    private State handleSignalInGettingorganizations(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.GetOrganizationsFailure))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    errorGettingOrganizations(); return true;
                }
            });
            return State.ErrorGettingOrganizations;
        } else if (signal.equals(Signal.GetOrganizationsSuccess))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return onlyOneOrganization(payload);
            }
        })) {
            return State.QuerySetFacility;
        } else if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return noOrganizations(payload);
            }
        })) {
            return State.NoOrganizations;
        } else if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return multipleOrganizations(payload);
            }
        })) {
            return State.SelectingOrganization;
        } 
        return null;
    }

    /**
     * Each branch needs both its signal and a true guard; because of the &&, a guard only runs for
     * its own signal. A CardClicked whose guard returns false is not handled here, so
     * dispatchSignal's CardClicked fallback runs next.
     */
    private State handleSignalInSelectingorganization(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.OrganizationSelected)
                && callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return organizationSelected(payload);
            }
        })) {
            return State.QuerySetFacility;
        } 
        else if (signal.equals(Signal.CardClicked)
                && callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return selectOrganizationCardClickedWhenSelectingOrg(payload);
            }
        })) {
            return State.SelectingOrganization;
        } 
        else if (signal.equals(Signal.OrganizationChangeAborted)
                && callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return organizationNotChanged(payload);
            }
        })) {
            return State.QuerySetFacility;
        } 
        return null;
    }

    /**
     * Only RetryClickedOnCard with a true retryGetOrganizations goes back to GettingOrganizations;
     * anything else leaves the error state in place.
     */
    private State handleSignalInErrorgettingorganizations(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.RetryClickedOnCard))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return retryGetOrganizations(payload);
            }
        })) {
            return State.GettingOrganizations;
        } 
        return null;
    }

    /**
     * RetryClickedOnCard runs logOut on the main thread, but its result is discarded and the
     * method returns null, so the machine stays in NoOrganizations afterwards.
     */
    private State handleSignalInNoorganizations(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.RetryClickedOnCard))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    return logOut(payload);
                }
            });
        }
        return null;
    }

    /**
     * FacilitySelected moves on only when facilitySelected returns true. SkipFacilitySelection
     * always moves to WaitForDevice after noFacilitiesToChooseFrom. FacilitySelectionAborted
     * returns to QuerySetFacility, whose enter action onEnterQuerySetFacility then runs again.
     */
    private State handleSignalInSelectingfacility(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.FacilitySelected)
                && callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return facilitySelected(payload);
            }
        })) {
            return State.WaitForDevice;
        } 
        else if (signal.equals(Signal.SkipFacilitySelection))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    noFacilitiesToChooseFrom(); return true;
                }
            });
            return State.WaitForDevice;
        }
        else if (signal.equals(Signal.FacilitySelectionAborted))
        {
            // Unlike the other actions in this handler, this one is called directly on the
            // dispatch thread rather than posted through callConnectionOnMainThread.
            canceledSelectFacility();
            return State.QuerySetFacility;
        }
        return null;
    }

    /**
     * A SelectFacilityRequested signal moves to SelectingFacility only when querySetFacility
     * returns true, while SkipFacilitySelection always leads to WaitForDevice after
     * skipFacilitySelection runs.
     */
    private State handleSignalInQuerysetfacility(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.SelectFacilityRequested)
                && callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return querySetFacility();
            }
        })) {
            return State.SelectingFacility;
        } 
        else if (signal.equals(Signal.SkipFacilitySelection))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    skipFacilitySelection(); return true;
                }
            });
            return State.WaitForDevice;
        }
        return null;
    }

    /**
     * DeviceFound moves to GetConfig only if getConfig returns true; if it returns false, or for
     * any other signal, the machine keeps waiting.
     */
    private State handleSignalInWaitfordevice(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.DeviceFound))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return getConfig(payload);
            }
        })) {
            return State.GetConfig;
        } 
        return null;
    }

    /**
     * Each of the three failure signals calls its own restart method directly on the dispatch
     * thread and falls back to WaitForDevice, whose enter action enterWaitForDevice then runs
     * again on the main thread. ConfigRetrieved shows the config and moves to DisplayConfig.
     */
    private State handleSignalInGetconfig(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.GenericReadError))
        {
            restartGetConfigOnError();
            return State.WaitForDevice;
        }
        else if (signal.equals(Signal.GetConfigFailed))
        {
            restartGetConfigOnGetConfigFailed();
            return State.WaitForDevice;
        }
        else if (signal.equals(Signal.DeviceDisconnected))
        {
            restartGetConfigOnDisconnectError();
            return State.WaitForDevice;
        }
        else if (signal.equals(Signal.ConfigRetrieved))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    showConfig(payload); return true;
                }
            });
            return State.DisplayConfig;
        }
        return null;
    }

    /**
     * Only NextButtonClicked leaves DisplayConfig. writeNetworkConfig runs before the move to
     * WaitForDeviceWriteNetworkConfig, and its result is ignored.
     */
    private State handleSignalInDisplayconfig(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.NextButtonClicked))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    writeNetworkConfig(); return true;
                }
            });
            return State.WaitForDeviceWriteNetworkConfig;
        }
        return null;
    }

    /**
     * A second wait driven by DeviceFound; here the guard is startNetworkConfigWrite, and a true
     * result starts WritingNetworkConfig.
     */
    private State handleSignalInWaitfordevicewritenetworkconfig(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.DeviceFound))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return startNetworkConfigWrite();
            }
        })) {
            return State.WritingNetworkConfig;
        } 
        return null;
    }

    /**
     * A true onWriteNetworkConfigFailed on SettingWriteFailed leads to ErrorWritingConfig.
     * DeviceDisconnected always returns to WaitForDeviceWriteNetworkConfig, so a reconnect
     * restarts the write through startNetworkConfigWrite.
     */
    private State handleSignalInWritingnetworkconfig(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.SettingWriteFailed)
                && callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return onWriteNetworkConfigFailed(payload);
            }
        })) {
            return State.ErrorWritingConfig;
        } 
        else if (signal.equals(Signal.SettingWritten))
        {
            // Called directly on the dispatch thread for each SettingWritten. True targets
            // WritingNetworkConfig again, and switchState still runs the listener and enter steps
            // for that same state. False hands the decision to requestOnboardingInfo, and if that
            // is also false the state is kept.
            if (onNetworkSettingWritten(payload)) {
                return State.WritingNetworkConfig;
            } else if (callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    return requestOnboardingInfo();
                }
            })) {
                return State.GettingOnboardingInfo;
            } 
        }
        else if (signal.equals(Signal.DeviceDisconnected))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    onDeviceDisconnectWhenWritingNetworkConfig(); return true;
                }
            });
            return State.WaitForDeviceWriteNetworkConfig;
        }
        return null;
    }

    /**
     * Success runs writeConfigToDevice with the payload before moving to
     * WriteOnboardingConfigToDevice. Failure runs goBackOnGetOnboardingInfoFailure and moves to
     * CouldntGetOnboardingInfo. The results of both actions are ignored.
     */
    private State handleSignalInGettingonboardinginfo(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.GetOnboardingInfoSuccess))
        {callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    writeConfigToDevice(payload); return true;
                }
            });
            return State.WriteOnboardingConfigToDevice;
        }
        if (signal.equals(Signal.GetOnboardingInfoFailure))
        {callConnectionOnMainThread(new Callable<Boolean>() {
                    @Override public Boolean call() throws Exception {
                        goBackOnGetOnboardingInfoFailure(payload); return true;
                    }
                });
            return State.CouldntGetOnboardingInfo;
        }
        return null;
    }

    /**
     * A true retryGetOnboardingInfo re-enters GettingOnboardingInfo, which runs its enter action
     * onGettingOnboardingInfo again on the main thread.
     */
    private State handleSignalInCouldntgetonboardinginfo(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.RetryClickedOnCard))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return retryGetOnboardingInfo(payload);
            }
        })) {
            return State.GettingOnboardingInfo;
        } 
        return null;
    }

    /**
     * Waits for DeviceFound; a true writeOnboardingConfig starts WritingOnboardingConfigToDevice.
     */
    private State handleSignalInWriteonboardingconfigtodevice(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.DeviceFound))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return writeOnboardingConfig(payload);
            }
        })) {
            return State.WritingOnboardingConfigToDevice;
        } 
        return null;
    }

    /**
     * OnboardingConfigWritten calls setConfigUpdatedFlag directly on the dispatch thread. A write
     * failure or a disconnect posts its action to the main thread and moves to a separate state,
     * and each of those states has its own way back.
     */
    private State handleSignalInWritingonboardingconfigtodevice(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.OnboardingConfigWritten))
        {
            setConfigUpdatedFlag();
            return State.SettingConfigUpdatedFlag;
        }
        else if (signal.equals(Signal.OnboardingConfigWriteFailed))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    restartOnConfigUpdatedFlagSetFail(); return true;
                }
            });
            return State.WriteOnboardingConfigFailed;
        }
        else if (signal.equals(Signal.DeviceDisconnected))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    deviceLostWhileSendingOnboardingConfig(); return true;
                }
            });
            return State.DeviceLostDuringOnboardingConfigWrite;
        }
        return null;
    }

    /**
     * A true retryWriteConfig returns to WaitForDeviceWriteNetworkConfig, so the network write
     * starts again from waiting for the device.
     */
    private State handleSignalInErrorwritingconfig(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.RetryClickedOnCard))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return retryWriteConfig(payload);
            }
        })) {
            return State.WaitForDeviceWriteNetworkConfig;
        } 
        return null;
    }

    /**
     * Reached from both the onboarding config write and the flag write. A true
     * retryWriteOnboardingConfig goes back to WriteOnboardingConfigToDevice to wait for the device
     * again.
     */
    private State handleSignalInWriteonboardingconfigfailed(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.RetryClickedOnCard))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return retryWriteOnboardingConfig(payload);
            }
        })) {
            return State.WriteOnboardingConfigToDevice;
        } 
        return null;
    }

    /**
     * After a disconnect during the write, DeviceFound with a true deviceFoundAgain goes straight
     * back to WritingOnboardingConfigToDevice, skipping the WriteOnboardingConfigToDevice wait.
     */
    private State handleSignalInDevicelostduringonboardingconfigwrite(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.DeviceFound))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return deviceFoundAgain(payload);
            }
        })) {
            return State.WritingOnboardingConfigToDevice;
        } 
        return null;
    }

    /**
     * WriteFlagFail and FlagWritten each need their guard to return true. DeviceDisconnected
     * always moves to WriteOnboardingConfigFailed after its action.
     */
    private State handleSignalInSettingconfigupdatedflag(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.WriteFlagFail)
                && callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return restartOnOnboardingWriteFailed(payload);
            }
        })) {
            return State.WriteOnboardingConfigFailed;
        } 
        else if (signal.equals(Signal.DeviceDisconnected))
        {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    restartOnOnboardingFlagSetFailedDisconnected(); return true;
                }
            });
            return State.WriteOnboardingConfigFailed;
        }
        else if (signal.equals(Signal.FlagWritten)
                && callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return goToDeviceOnboarded(payload);
            }
        })) {
            return State.DeviceOnboarded;
        } 
        return null;
    }

    /**
     * DeviceOnboarded still accepts DeviceFound; if onboardNewDevice returns true, the flow
     * restarts at GetConfig for the new device.
     */
    private State handleSignalInDeviceonboarded(Enum signal, final SignalPayload payload) {
        if (signal.equals(Signal.DeviceFound))
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return onboardNewDevice(payload);
            }
        })) {
            return State.GetConfig;
        } 
        return null;
    }
        

    /**
     * Performs one transition and then follows auto transitions recursively. Starting from Init:
     * Init is entered, setUpCards true gives CardsInitialized, then gettingOrganizations true
     * gives GettingOrganizations, where the chain stops because that state has no auto connection.
     * Each hop reports onChangingState and runs the exit step and then the enter step.
     */
    private void switchState(State selectedState) {
        mEventListener.onChangingState(mCurrentState, selectedState);

        // Skipped only on the first call from init, when no state has been entered yet.
        if (mCurrentState != null) {
            handleOnExit(mCurrentState);
        }

        // Assigned before handleOnEnter, so a recursive switchState below exits this new state
        // rather than the old one.
        mCurrentState = selectedState;
        handleOnEnter(mCurrentState);

        // Auto transitions are evaluated only after the enter action has finished.
        State targetState = callAutoConnections(mCurrentState);
        if (targetState != null) {
            switchState(targetState);
        }
    }

    /**
     * WaitForDevice and GettingOnboardingInfo post their enter actions to the main thread and wait
     * for them. onEnterQuerySetFacility runs directly on the dispatch thread. Every other state is
     * entered with no action.
     */
    private void handleOnEnter(State state) {
        switch (state) {
            case QuerySetFacility:
                onEnterQuerySetFacility();
                break;

            case WaitForDevice:
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {enterWaitForDevice();
                return true;
                }
            });
            
            break;
            case GettingOnboardingInfo:
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {onGettingOnboardingInfo(); return true; }
            });
            break;
            default:
                break;
        }
    }

    /**
     * No state has an exit action, but switchState still calls this for every state it leaves.
     */
    private void handleOnExit(State state) {
        switch (state) {
            default:
                break;
        }
    }

    /**
     * Requires init to have run, since mSignalDispatcher is only assigned there. The flag is set
     * first, so signals still reaching dispatchBlocking and later calls to send are dropped.
     */
    public void shutDown() {
        mIsShutdown.set(true);

        
        mSignalDispatcher.shutDown();
    }

    /**
     * Only Init and CardsInitialized have automatic transitions. A fresh empty payload is built
     * each time because no signal caused the transition.
     */
    private State callAutoConnections(State state) {
        SignalPayload payload  = new SignalPayload<>();
        switch (state) {
            case Init:
                return callAutoConnectionsForInit(payload);
            case CardsInitialized:
                return callAutoConnectionsForCardsInitialized(payload);
            default:
    		break;
        }
        return null;
    }

    /**
     * setUpCards true moves straight on to CardsInitialized. False leaves the machine in Init,
     * whose handler declines every signal, so only the CardClicked fallback can still move it.
     */
    private State callAutoConnectionsForInit(final SignalPayload payload) {
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return  setUpCards();
            }
        })) {
            return State.CardsInitialized;
        } 
        return null;
    }

    /**
     * Guards are tried in order. gettingOrganizations true leads to GettingOrganizations without
     * consulting alreadySelectedOrganization. Otherwise alreadySelectedOrganization true skips
     * ahead to QuerySetFacility. If both are false, the machine stays in CardsInitialized.
     */
    private State callAutoConnectionsForCardsInitialized(final SignalPayload payload) {
        if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return  gettingOrganizations();
            }
        })) {
            return State.GettingOrganizations;
        } 
        else if (callConnectionOnMainThread(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return  alreadySelectedOrganization();
            }
        })) {
            return State.QuerySetFacility;
        } 
        return null;
    }

    /**
     * Posts conn to the main thread and blocks the calling thread until it finishes, then returns
     * its result. An exception in conn is logged and counts as false, so the transition that guard
     * protects is not taken. A null Boolean fails when unboxed inside the try and also yields
     * false.
     */
    private boolean callConnectionOnMainThread(final Callable<Boolean> conn) {
        // A one-shot latch for each call, with a count of 1, released only by the posted runnable.
        final CountDownLatch latch = new CountDownLatch(1);
        // Starts false, which is the value returned if conn throws or if the wait is interrupted
        // before conn sets a result.
        final AtomicBoolean guardSatisfied = new AtomicBoolean();
        // countDown runs after guardSatisfied.set, so once await returns the guard's result is
        // already stored.
        mMainThreadPoster.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = conn.call();
                    guardSatisfied.set(result);
                } catch (Throwable t) {
                    mLogger.e("OnboardingUiStateMachineImpl", "Error when running connection method", t);
                }
                latch.countDown(); // Need to countdown even if call() throws to avoid blocking
            }
        });

        // An interrupted wait is logged, and the method returns whatever guardSatisfied holds at
        // that moment, which is still false if conn has not finished.
        try {
            latch.await();
        } catch (InterruptedException e) {
            mLogger.e("OnboardingUiStateMachineImpl", "Thread interrupted when running connection method", e);
        }

        return guardSatisfied.get();
    }

                /**
                 * CardsInitialized accepts no signal itself; it is left through
                 * callAutoConnectionsForCardsInitialized or through the CardClicked fallback in
                 * dispatchSignal.
                 */
                private State handleSignalInCardsinitialized(Enum signal, SignalPayload payload) {
            return null;
                    }
                /**
                 * Init likewise returns null for every signal; the true branch of setUpCards in
                 * callAutoConnectionsForInit is its normal way out.
                 */
                private State handleSignalInInit(Enum signal, SignalPayload payload) {
            return null;
                    }
            }
