/*
 * Runs a login state machine with the states Init, LoggedOut, Authenticating and LoggedIn, driven
 * by signals. send() checks the machine's status, puts the signal on its payload and hands both to
 * a BackgroundQueueDispatcher. The dispatcher later calls MachineCallback.dispatchBlocking, which
 * asks dispatchSignal for a target state and passes it to switchState. switchState runs enter
 * hooks and then any automatic transition. One of the init overloads must run before send. After
 * shutDown, signals are dropped.
 */
package com.alrora.evityfields.authentication.generated;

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
import com.alrora.evityfields.authentication.AuthenticationStateMachine;
import com.alrora.evityfields.authentication.Authenticator;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthenticationStateMachineImpl extends AuthenticationStateMachine implements StateMachineFront<AuthenticationStateMachine.Signal> {

    /**
     * Stays true until init has built the dispatcher; while it is true, send throws
     * IllegalStateException instead of queueing.
     */
    private boolean mWaitingForInit = true;
    private State mCurrentState;
    /**
     * The logger is taken once, when the instance is built, and the same logger is handed to
     * MachineCallback so both report through one logger.
     */
    private StateMachineLogger mLogger = Config.get().getLogger();
    private StateMachineEventListener mEventListener;

    public AuthenticationStateMachineImpl(Authenticator authenticator, Callback callback) {
        super(authenticator, callback);
    }

    /**
     * Holds a no-op poster until init replaces it; init also falls back to a no-op poster when it
     * is given null.
     */
    private MainThreadPoster mMainThreadPoster = new NoOpMainThreadPoster();

    /**
     * Atomic because shutDown is set from the caller's thread and read on the dispatcher thread in
     * MachineCallback.
     */
    private AtomicBoolean mIsShutdown = new AtomicBoolean(false);

    /**
     * The order matters: the callback, dispatcher and listener are set before mWaitingForInit is
     * cleared, and switchState comes last. For example, init(State.Init) enters Init and, if
     * goToLoggedOutAtStart returns true, moves on to LoggedOut and calls onLoggedOut, all on the
     * caller's thread.
     */
    public void init(State initialState, StateMachineEventListener listener, MainThreadPoster mainThreadPoster) {
        mMainThreadPoster = mainThreadPoster != null ? mainThreadPoster : new NoOpMainThreadPoster();
        mDispatchCallback = new MachineCallback(this, mLogger);
        mSharedId = -1;
        mSignalDispatcher = new BackgroundQueueDispatcher();
        mEventListener = listener != null ? listener : new NullEventListener();
        mWaitingForInit = false;
        switchState(initialState);
    }

    public void init(State initialState, StateMachineEventListener listener) {
        init(initialState, listener, null);
    }

    public void init(State initialState) {
        init(initialState, null, null);
    }

    public void init(State initialState, MainThreadPoster mainThreadPoster) {
        init(initialState, null, mainThreadPoster);
    }

    private DispatchCallback mDispatchCallback;
    private SignalDispatcher mSignalDispatcher;
    int mSharedId;

    /**
     * Returns the state to move to, or null to stay. No per-state handler reacts to LogOut, so in
     * every state LogOut falls through to the block below: logOut() runs and the result is
     * LoggedOut. Even when the machine is already LoggedOut, this re-enters that state and
     * onLoggedOut runs again.
     */
    private State dispatchSignal(Enum signal, SignalPayload payload) {
        mEventListener.onDispatchingSignal(mCurrentState, signal);
        State newState = null;
        switch (mCurrentState) {
            case Init:
                newState = handleSignalInInit(signal, payload);
                break;
            case LoggedOut:
                newState = handleSignalInLoggedout(signal, payload);
                break;
            case LoggedIn:
                newState = handleSignalInLoggedin(signal, payload);
                break;
            case Authenticating:
                newState = handleSignalInAuthenticating(signal, payload);
                break;
        }
        if (newState == null) {
            if (signal.equals(Signal.LogOut)) {
                logOut();
                return State.LoggedOut;
            }
        }
        return newState;
    }

    /**
     * Init and LoggedIn react to no signal of their own; only the shared LogOut rule applies to
     * them.
     */
    private State handleSignalInInit(Enum signal, SignalPayload payload) {
        State newState = null;
        return newState;
    }
    private State handleSignalInLoggedout(Enum signal, SignalPayload payload) {
        State newState = null;
        // A guard that returns false keeps newState null, so the machine stays in LoggedOut and no
        // hooks run.
        if (signal.equals(Signal.Authenticate)) {
            if (startAuthentication(payload)) {
                newState = State.Authenticating;
            }
        }
        return newState;
    }
    private State handleSignalInLoggedin(Enum signal, SignalPayload payload) {
        State newState = null;
        return newState;
    }
    private State handleSignalInAuthenticating(Enum signal, SignalPayload payload) {
        State newState = null;
        // The two checks are independent, but a signal can equal at most one of them, so at most
        // one guard runs.
        if (signal.equals(Signal.AuthFailure)) {
            if (goToLoggedOutOnFailedAuth(payload)) {
                newState = State.LoggedOut;
            }
        }
        if (signal.equals(Signal.AuthSuccess)) {
            if (goToLoggedInOnSuccessfullAuth(payload)) {
                newState = State.LoggedIn;
            }
        }
        return newState;
    }

    /**
     * The method is synchronized, so concurrent senders enqueue one at a time. The transition
     * itself happens later on the dispatcher thread, so the state may not have changed yet when
     * this returns.
     */
    public synchronized void send(Signal signal, SignalPayload payload) {
        if(mWaitingForInit) {
            throw new IllegalStateException("Missing call to init");
        }
        if(mIsShutdown.get()) {
            mLogger.e(AuthenticationStateMachineImpl.class.getSimpleName(), "Send called after shut down", new Exception("Ignoring signal " + signal +" - state machine has been shut down"));
            return;
        }

        // A missing payload is replaced so that the handlers and guards never receive null.
        if (payload == null) {
            payload = new SignalPayload();
        }
        PayloadModifier.setSignalOnPayload(signal, payload);
        mSignalDispatcher.dispatch(signal, payload, mDispatchCallback, mLogger);
    }

    public void send(Signal signal) {
        send(signal, null);
    }

    /**
     * Steps run in this order: notify the listener, then the exit hook of the old state (skipped
     * on the first call, when there is none), then the enter hook. Any automatic transition is
     * followed recursively, so a chain of them resolves before the method returns.
     */
    private void switchState(State newState) {
        mEventListener.onChangingState(mCurrentState, newState);
        if (mCurrentState != null) {
            handleOnExit(mCurrentState);
        }
        mCurrentState = newState;
        handleOnEnter(mCurrentState);
        State nextState = callAutoConnections(newState);
        if (nextState != null) {
            switchState(nextState);
        }
    }

    /**
     * Only LoggedOut and LoggedIn have enter actions; entering Init or Authenticating runs nothing
     * here.
     */
    private void handleOnEnter(State state) {
        switch (state) {
            case LoggedOut:
                onLoggedOut();
                break;
            case LoggedIn:
                onLoggedIn();
                break;
        }
    }
    /**
     * No state has an exit action, so this does nothing for any state.
     */
    private void handleOnExit(State state) {
        switch (state) {
        }
    }

    /**
     * The flag is set before the dispatcher stops, so signals still queued are skipped by
     * MachineCallback rather than handled.
     */
    public void shutDown() {
        mIsShutdown.set(true);
        mSignalDispatcher.shutDown();
    }

    /**
     * Each check gets a fresh, empty payload. Only Init has an automatic transition.
     */
    private State callAutoConnections(State state) {
        SignalPayload payload = new SignalPayload();
        State nextState = null;
        SignalPayload<Signal> payloadForInit = payload;
        switch (state) {
            case Init:
                nextState = callAutoConnectionsForInit(payloadForInit);
                break;
        }
        return nextState;
    }
    /**
     * If goToLoggedOutAtStart returns false, the machine stays in Init, where only LogOut can move
     * it.
     */
    private State callAutoConnectionsForInit(SignalPayload<Signal> payload) {
        State nextState = null;
        if (goToLoggedOutAtStart(payload)) {
            nextState = State.LoggedOut;
        }
        return nextState;
    }
    /**
     * Holds the machine only weakly, so the dispatcher's queue does not keep a discarded machine
     * alive. Its dispatchBlocking runs on the dispatcher's thread.
     */
    private static class MachineCallback implements DispatchCallback {
        private final WeakReference<AuthenticationStateMachineImpl> mStateMachineRef;
        private final StateMachineLogger mLogger;

        public MachineCallback(AuthenticationStateMachineImpl stateMachineInstance, StateMachineLogger logger) {
            mStateMachineRef = new WeakReference<>(stateMachineInstance);
            mLogger = logger;
        }

        @Override
        public void dispatchBlocking(Enum signal, SignalPayload payload) {
            // Any Throwable from a guard or hook is logged and swallowed, so the dispatcher keeps
            // running. A failure inside switchState can leave mCurrentState already changed while
            // later hooks did not run.
            try {
                AuthenticationStateMachineImpl stateMachine = mStateMachineRef.get();
                if(stateMachine == null || stateMachine.mIsShutdown.get()) {
                    mLogger.w(AuthenticationStateMachineImpl.class.getSimpleName(), "State machine is garbage collected or shut down - not calling dispatch on " + signal);
                    return;
                }
                State newState = stateMachine.dispatchSignal(signal, payload);
                if (newState != null) {
                    stateMachine.switchState(newState);
                }
            } catch (Throwable error) {
                mLogger.e(AuthenticationStateMachineImpl.class.getSimpleName(), "Error when dispatching signal", error);
            }
        }
    }
}
