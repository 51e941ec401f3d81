package com.alrora.evityfields.ui.animationhelpers.generated;

import android.view.View;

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
import com.alrora.evityfields.ui.animationhelpers.ScaleUpDownAnimStateMachine;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * DO NOT EDIT
 * Generated class (even though it is not annotated with Generated)
 */
public class ScaleUpDownAnimStateMachineImpl extends ScaleUpDownAnimStateMachine implements StateMachineFront<ScaleUpDownAnimStateMachine.Signal> {

    private DispatchCallback mDispatchCallback;

    private State mCurrentState;
	private StateMachineLogger mLogger;
    private boolean mWaitingForInit = true;
    int mSharedId;

    private SignalDispatcher mSignalDispatcher;
    private StateMachineEventListener mEventListener;
    private MainThreadPoster mMainThreadPoster;
    private AtomicBoolean mIsShutdown = new AtomicBoolean(false);


    public ScaleUpDownAnimStateMachineImpl(View objectToScaleUpDown) {
        super(objectToScaleUpDown);
        mLogger = Config.get().getLogger();
        mMainThreadPoster = new NoOpMainThreadPoster();
    }

    public void init(final State startingState, StateMachineEventListener eventListener, MainThreadPoster mainThreadPoster) {
        mMainThreadPoster = mainThreadPoster != null ? mainThreadPoster : new NoOpMainThreadPoster();
        mDispatchCallback = new MachineCallback(this, mLogger);
        mSharedId = -1;
        mSignalDispatcher = new BackgroundQueueDispatcher();
        mEventListener = eventListener != null ? eventListener : new NullEventListener();
        mWaitingForInit = false;
        mSignalDispatcher.runOnDispatchThread(new Runnable() {
            @Override
            public void run() {
                switchState(startingState);
            }
        }, mLogger);
    }

    public void init(State startingState, MainThreadPoster mainThreadPoster) {
        init(startingState, (StateMachineEventListener)null, mainThreadPoster);
    }


	private State dispatchSignal(Enum signalType, final SignalPayload payload) {
        mEventListener.onDispatchingSignal(mCurrentState, signalType);
		State newState = null;
		switch (mCurrentState) {
			case Idle:
			newState = handleSignalInIdle(signalType, payload);
			break;
			case ScalingUp:
			newState = handleSignalInScalingup(signalType, payload);
			break;
			case ScalingDown:
			newState = handleSignalInScalingdown(signalType, payload);
			break;
			case Restoring:
			newState = handleSignalInRestoring(signalType, payload);
			break;
		}
		if (signalType.equals(Signal.Stop)) {
			setStopFlag(payload);
		}
		if (signalType.equals(Signal.Start)) {
			clearStopFlagIfStartedRequested(payload);
		}
        if (newState == null && signalType.equals(Signal.AnimationStopped)) {
            if (callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return restore(payload);
                }
            })) {
                newState = State.Restoring;
            }
        }
		return newState;
	}

	private State handleSignalInIdle(Enum signalType, final SignalPayload payload) {
		if (signalType.equals(Signal.Start)) {
            if (callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return startScaleUp(payload);
                }
            })) {
                return State.ScalingUp;
            }
        }
		return null;
	}

	private State handleSignalInScalingup(Enum signalType, final SignalPayload payload) {
		if (signalType.equals(Signal.Stop)) {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return cancelOngoingScaleUp(payload);
                }
            });
        }
		if (signalType.equals(Signal.AnimationStopped)) {
            if (callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return startScaleDown(payload);
                }
            })) {
                return State.ScalingDown;
            }
        }
		return null;
	}

	private State handleSignalInScalingdown(Enum signalType, final SignalPayload payload) {
		if (signalType.equals(Signal.Stop)) {
            callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return cancelOngoingScaleDown(payload);
                }
            });
        }
		if (signalType.equals(Signal.AnimationStopped)) {
            if (callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return loop(payload);
                }
            })) {
                return State.ScalingUp;
            }
        }
		return null;
	}

	private State handleSignalInRestoring(Enum signalType, final SignalPayload payload) {
		if (signalType.equals(Signal.AnimationStopped)) {
            if (restoreDone(payload)) {
                return State.Idle;
            }
        }
		if (signalType.equals(Signal.Start)) {
            if (callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return abortRestore(payload);
                }
            })) {
                return State.ScalingUp;
            }
        }
		return null;
	}


    @Override
    public synchronized void send(Signal signalType, SignalPayload payload) {
        if(mWaitingForInit) {
            throw new IllegalStateException("Missing call to init");
        }
        if (mIsShutdown.get()) {
            mLogger.e(ScaleUpDownAnimStateMachineImpl.class.getSimpleName(), "Send called after shut down",
                    new Exception("Ignoring signal " + signalType + " - state machine has been shut down"));
            return;
        }
        if (payload == null) {
            payload = new SignalPayload();
        }
        PayloadModifier.setSignalOnPayload(signalType, payload);
        mSignalDispatcher.dispatch(signalType, payload, mDispatchCallback, mLogger);
    }

    @Override
    public void send(Signal signalType) {
        send(signalType, null);
    }

    private void switchState(State newState) {
        mEventListener.onChangingState(mCurrentState, newState);
        if(mCurrentState != null) {
            handleOnExit(mCurrentState);
        }
        mCurrentState = newState;
        handleOnEnter(newState);
        State autoConnectedToState = callAutoConnections(newState);
        if (autoConnectedToState != null){
            switchState(autoConnectedToState);
        }
    }


    private void handleOnEnter(State newState) {
        switch(newState){
			case Idle:
			onEnterIdle();
			break;
			case ScalingUp:
			callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    onEnterScalingUp();
                    return true;
                }
            });
			break;
			case ScalingDown:
			callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    onEnterScalingDown();
                    return true;
                }
            });
			break;
			case Restoring:
			callConnectionOnMainThread(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    onEnterRestoring();
                    return true;
                }
            });
			break;
		}
    }

    private void handleOnExit(State oldState) {
        switch(oldState){
			case Idle:
			break;
			case ScalingUp:
			break;
			case ScalingDown:
			break;
			case Restoring:
			break;
		}
    }


    public void shutDown() {
        mIsShutdown.set(true);
        mSignalDispatcher.shutDown();
    }

    private State callAutoConnections(State state) {
		SignalPayload payload = new SignalPayload();
        switch(state){
			case Idle:
			break;
			case ScalingUp:
			break;
			case ScalingDown:
			break;
			case Restoring:
			break;
		}
        return null;
    }

    private boolean callConnectionOnMainThread(final Callable<Boolean> callable) {
        final CountDownLatch blocker = new CountDownLatch(1);
        final AtomicBoolean guardSatisfied = new AtomicBoolean();
        mMainThreadPoster.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    guardSatisfied.set(callable.call());
                } catch (Throwable e) {
                    mLogger.e(ScaleUpDownAnimStateMachineImpl.class.getSimpleName(),
                            "Error when running connection method", e);
                }
                blocker.countDown();
            }
        });
        try {
            blocker.await();
        } catch (InterruptedException e) {
            mLogger.e(ScaleUpDownAnimStateMachineImpl.class.getSimpleName(),
                    "Thread interrupted when running connection method", e);
        }
        return guardSatisfied.get();
    }


    private static class MachineCallback implements DispatchCallback {

        private final WeakReference<ScaleUpDownAnimStateMachineImpl> mStateMachineRef;
        private final StateMachineLogger mLogger;

        public MachineCallback(ScaleUpDownAnimStateMachineImpl stateMachine, StateMachineLogger logger) {
            mStateMachineRef = new WeakReference<ScaleUpDownAnimStateMachineImpl>(stateMachine);
            mLogger = logger;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void dispatchBlocking(Enum signalType, SignalPayload payload) {
            try {
                ScaleUpDownAnimStateMachineImpl stateMachine = mStateMachineRef.get();
                if (stateMachine == null || stateMachine.mIsShutdown.get()) {
                    mLogger.w(ScaleUpDownAnimStateMachineImpl.class.getSimpleName(),
                            "State machine is garbage collected or shut down - not calling dispatch on " + signalType);
                    return;
                }
                State newState = stateMachine.dispatchSignal(signalType, payload);
                if (newState != null) {
                    stateMachine.switchState(newState);
                }
            } catch (Throwable t) {
                mLogger.e(ScaleUpDownAnimStateMachineImpl.class.getSimpleName(),
                        "Error when dispatching signal", t);
            }
        }
    }

}
