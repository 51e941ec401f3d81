/*
 * Runs a looped two-step view animation as a state machine. Signals passed to send are handed to a
 * background dispatcher, and each one is handled by the current state's handler; when that handler
 * gives no new state, shared transitions for AnimationStopped, StopNow and ShutDown are tried.
 * Connection methods that touch the view run through the main-thread poster while the dispatching
 * thread waits, and their boolean result decides whether a transition happens. init must come
 * before any send, and switchState runs every state change: it notifies the listener, runs the
 * exit and enter hooks, then follows auto transitions.
 */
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
import com.alrora.evityfields.ui.animationhelpers.GenericLoopedAnimationStateMachine;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class GenericLoopedAnimationStateMachineImpl extends GenericLoopedAnimationStateMachine implements StateMachineFront<GenericLoopedAnimationStateMachine.Signal> {
	int mSharedId;

	/**
	 * Null until init's queued Runnable switches in the starting state, and written only by
	 * switchState.
	 */
	private GenericLoopedAnimationStateMachine.State mCurrentState;

	/**
	 * send throws IllegalStateException while this is true, and only init clears it.
	 */
	private boolean mWaitingForInit = true;

	private DispatchCallback mDispatchCallback;
	private SignalDispatcher mSignalDispatcher;

	private StateMachineLogger mLogger = Config.get().getLogger();

	private MainThreadPoster mMainThreadPoster = new NoOpMainThreadPoster();

	/**
	 * Atomic because shutDown sets it on the caller's thread, while send and the dispatch callback
	 * read it.
	 */
	private AtomicBoolean mIsShutdown = new AtomicBoolean(false);

	private StateMachineEventListener mEventListener;

	/**
	 * The machine cannot take signals until one of the init overloads has run.
	 */
	public GenericLoopedAnimationStateMachineImpl(final View view, final AnimCreator first, final AnimCreator second, final AnimCreator third) {
		super(view, first, second, third);
	}

	/**
	 * Sets up the poster, callback, dispatcher and listener before clearing mWaitingForInit. A
	 * null poster or listener is replaced by a no-op one.
	 */
	public void init(GenericLoopedAnimationStateMachine.State startingState, StateMachineEventListener listener, MainThreadPoster mainThreadPoster) {
		mMainThreadPoster = mainThreadPoster == null ? new NoOpMainThreadPoster() : mainThreadPoster;
		mDispatchCallback = new MachineCallback(this, mLogger);
		mSharedId = -1;
		mSignalDispatcher = new BackgroundQueueDispatcher();
		mEventListener = listener == null ? new NullEventListener() : listener;
		mWaitingForInit = false;
		final GenericLoopedAnimationStateMachine.State finalStartingState = startingState;

		// The starting state is entered on the dispatch thread, so its enter hook runs on the same
		// thread as later signal handling.
		mSignalDispatcher.runOnDispatchThread(new Runnable() {
			@Override
			public void run() {
				switchState(finalStartingState);
			}
		}, mLogger);
	}

	/**
	 * Same as the three-argument init, with a no-op event listener.
	 */
	public void init(GenericLoopedAnimationStateMachine.State startingState, MainThreadPoster mainThreadPoster) {
		init(startingState, null, mainThreadPoster);
	}

	/**
	 * Returns the state to switch to, or null to stay. The per-state handler runs first, and the
	 * shared fallbacks below run only if it returned null.
	 */
	private GenericLoopedAnimationStateMachine.State dispatchSignal(Enum signal, final SignalPayload payload) {
		mEventListener.onDispatchingSignal(mCurrentState, signal);

		GenericLoopedAnimationStateMachine.State newState = null;
		switch (mCurrentState) {
			case Idle: newState = handleSignalInIdle(signal, payload); break;
			case RunningFirstAnimation: newState = handleSignalInRunningfirstanimation(signal, payload); break;
			case RunningSecondAnimation: newState = handleSignalInRunningsecondanimation(signal, payload); break;
			case Restoring: newState = handleSignalInRestoring(signal, payload); break;
			case ForceStopping: newState = handleSignalInForcestopping(signal, payload); break;
			case Shutdown: newState = handleSignalInShutdown(signal, payload); break;
		}

		// These flag hooks run for every state and regardless of the handler's result. For
		// example, Stop in Idle changes no state but still sets the stop flag.
		if (signal.equals(Signal.Stop)) {
			setStopFlag(payload);
		}

		if (signal.equals(Signal.Start)) {
			clearStopFlagIfStartedRequested(payload);
		}

		// Worked case: in RunningFirstAnimation, AnimationStopped calls startSecondAnimation; if
		// that returns false, the handler gives null, so restore is tried here, and true leads to
		// Restoring.
		if (newState == null) {
			if (signal.equals(Signal.AnimationStopped)) {
				boolean ok = callConnectionOnMainThread(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						return restore(payload);
					}
				});
				if (ok) {
					return GenericLoopedAnimationStateMachine.State.Restoring;
				}
			}

			if (signal.equals(Signal.StopNow)) {
				boolean ok = callConnectionOnMainThread(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						return stopNow(payload);
					}
				});
				if (ok) {
					return GenericLoopedAnimationStateMachine.State.ForceStopping;
				}
			}

			if (signal.equals(Signal.ShutDown)) {
				// Unlike the two fallbacks above, shutDown(payload) is called directly on the
				// dispatching thread, not through the main-thread poster.
				boolean ok = shutDown(payload);
				if (ok) {
					return GenericLoopedAnimationStateMachine.State.Shutdown;
				}
			}

		}

		return newState;
	}

	/**
	 * Idle reacts only to Start; any other signal falls through to the shared fallbacks.
	 */
	private GenericLoopedAnimationStateMachine.State handleSignalInIdle(Enum signal, final SignalPayload payload) {

		if (signal.equals(Signal.Start)) {
			boolean ok = callConnectionOnMainThread(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return startFirstAnimation(payload);
				}
			});
			if (ok) {
				return GenericLoopedAnimationStateMachine.State.RunningFirstAnimation;
			}
		}

		return null;
	}

	private GenericLoopedAnimationStateMachine.State handleSignalInRunningfirstanimation(Enum signal, final SignalPayload payload) {

		// The cancel result is ignored and no state is returned, so the machine stays here until
		// the AnimationStopped signal arrives.
		if (signal.equals(Signal.Stop)) {
			callConnectionOnMainThread(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return cancelOngoingFirstAnimation(payload);
				}
			});
		}

		if (signal.equals(Signal.AnimationStopped)) {
			boolean ok = callConnectionOnMainThread(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return startSecondAnimation(payload);
				}
			});
			if (ok) {
				return GenericLoopedAnimationStateMachine.State.RunningSecondAnimation;
			}
		}

		return null;
	}

	private GenericLoopedAnimationStateMachine.State handleSignalInRunningsecondanimation(Enum signal, final SignalPayload payload) {

		if (signal.equals(Signal.Stop)) {
			callConnectionOnMainThread(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return cancelOngoingSecondAnimation(payload);
				}
			});
		}

		// The second animation ending calls loop, which returns to RunningFirstAnimation, giving
		// the repeating first-second cycle.
		if (signal.equals(Signal.AnimationStopped)) {
			boolean ok = callConnectionOnMainThread(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return loop(payload);
				}
			});
			if (ok) {
				return GenericLoopedAnimationStateMachine.State.RunningFirstAnimation;
			}
		}

		return null;
	}

	private GenericLoopedAnimationStateMachine.State handleSignalInRestoring(Enum signal, final SignalPayload payload) {

		// restoreDone runs on the dispatching thread. If it returns false, the AnimationStopped
		// fallback calls restore again, and the machine stays in Restoring.
		if (signal.equals(Signal.AnimationStopped)) {
			boolean ok = restoreDone(payload);
			if (ok) {
				return GenericLoopedAnimationStateMachine.State.Idle;
			}
		}

		// Start during a restore calls abortRestore and goes straight back to
		// RunningFirstAnimation, without passing through Idle.
		if (signal.equals(Signal.Start)) {
			boolean ok = callConnectionOnMainThread(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return abortRestore(payload);
				}
			});
			if (ok) {
				return GenericLoopedAnimationStateMachine.State.RunningFirstAnimation;
			}
		}

		return null;
	}

	private GenericLoopedAnimationStateMachine.State handleSignalInForcestopping(Enum signal, final SignalPayload payload) {

		if (signal.equals(Signal.AnimationStopped)) {
			boolean ok = forceStopDone(payload);
			if (ok) {
				return GenericLoopedAnimationStateMachine.State.Idle;
			}
		}

		// Start during a forced stop resumes the loop without waiting for forceStopDone.
		if (signal.equals(Signal.Start)) {
			boolean ok = callConnectionOnMainThread(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return startCalledWhenForceStopping(payload);
				}
			});
			if (ok) {
				return GenericLoopedAnimationStateMachine.State.RunningFirstAnimation;
			}
		}

		return null;
	}

	/**
	 * Has no transitions of its own, so a signal dispatched in this state can still reach the
	 * shared fallbacks in dispatchSignal.
	 */
	private GenericLoopedAnimationStateMachine.State handleSignalInShutdown(Enum signal, final SignalPayload payload) {

		return null;
	}

	/**
	 * Holds the machine through a WeakReference, so the dispatcher holding this callback does not
	 * keep the machine reachable.
	 */
	private static class MachineCallback implements DispatchCallback {
		private final WeakReference<GenericLoopedAnimationStateMachineImpl> mStateMachineRef;
		private final StateMachineLogger mLogger;

		public MachineCallback(GenericLoopedAnimationStateMachineImpl stateMachine, StateMachineLogger logger) {
			mStateMachineRef = new WeakReference<GenericLoopedAnimationStateMachineImpl>(stateMachine);
			mLogger = logger;
		}

		@Override
		public void dispatchBlocking(Enum signal, SignalPayload payload) {
			try {

				// Once shutDown has set the flag, signals still queued are logged and dropped
				// here.
				GenericLoopedAnimationStateMachineImpl machine = mStateMachineRef.get();
				// machine is null once the state machine has been garbage collected
				if (machine == null || machine.mIsShutdown.get()) {
					mLogger.w("GenericLoopedAnimationStateMachineImpl", "State machine is garbage collected or shut down - not calling dispatch on " + signal);
				} else {
					final GenericLoopedAnimationStateMachine.State newState = machine.dispatchSignal(signal, payload);
					if (newState != null) {
						machine.switchState(newState);
					}
				}

			} catch (Throwable t) {
				// Any Throwable from a handler or hook is logged here and not thrown out of
				// dispatchBlocking.
				mLogger.e("GenericLoopedAnimationStateMachineImpl", "Error when dispatching signal", t);
			}
		}
	}

	/**
	 * Synchronized so that concurrent senders pass their signals to the dispatcher one at a time.
	 */
	@Override
	public synchronized void send(Signal signal, SignalPayload payload) {
		if (mWaitingForInit) {
			throw new IllegalStateException("Missing call to init");
		}

		if (mIsShutdown.get()) {
			mLogger.e("GenericLoopedAnimationStateMachineImpl", "Send called after shut down",
					new Exception("Ignoring signal " + signal + " - state machine has been shut down")
			);

			return;

		}

		// A null payload is replaced with an empty one, so handlers and setSignalOnPayload never
		// receive null.
		if (payload == null) {
			payload = new SignalPayload();
		}

		// Records the signal on the payload before it is dispatched.
		PayloadModifier.setSignalOnPayload(signal, payload);
		mSignalDispatcher.dispatch(signal, payload, mDispatchCallback, mLogger);
	}

	public void send(Signal signal) {
		send(signal, null);
	}

	/**
	 * Exit runs for the old state, except on the first switch when it is null. Then the field is
	 * updated, the enter hook runs, and the method recurses while auto connections return a state.
	 */
	private void switchState(GenericLoopedAnimationStateMachine.State newState) {
		mEventListener.onChangingState(mCurrentState, newState);

		if (mCurrentState != null) {
			handleOnExit(mCurrentState);
		}

		mCurrentState = newState;

		handleOnEnter(mCurrentState);

		GenericLoopedAnimationStateMachine.State autoSignalState = callAutoConnections(mCurrentState);
		if (autoSignalState != null) {
			switchState(autoSignalState);
		}
	}

	/**
	 * Idle and Shutdown enter hooks run on the dispatching thread, the running and restoring hooks
	 * run on the main thread, and ForceStopping has no enter hook.
	 */
	private void handleOnEnter(GenericLoopedAnimationStateMachine.State newState) {
		switch (newState) {
			case Idle:
				onEnterIdle();
				break;
			case RunningFirstAnimation:
				callConnectionOnMainThread(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						onEnterRunningFirstAnimation();
						return true;
					}
				});
				break;
			case RunningSecondAnimation:
				callConnectionOnMainThread(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						onEnterRunningSecondAnimation();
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
			case ForceStopping:
				break;
			case Shutdown:
				onEnterShutDown();
				break;
			}
	}

	private void handleOnExit(GenericLoopedAnimationStateMachine.State state) {
		// empty
		switch (state) {
			case Idle:
				break;
			case RunningFirstAnimation:
				break;
			case RunningSecondAnimation:
				break;
			case Restoring:
				break;
			case ForceStopping:
				break;
			case Shutdown:
				break;
			}
	}

	/**
	 * The flag is set before the dispatcher shuts down, so dispatchBlocking skips signals that are
	 * already queued.
	 */
	public void shutDown() {
		mIsShutdown.set(true);
		mSignalDispatcher.shutDown();
	}

	/**
	 * Returns null for every state, so switchState stops after entering a single state.
	 */
	private GenericLoopedAnimationStateMachine.State callAutoConnections(GenericLoopedAnimationStateMachine.State currentState) {
		SignalPayload payload = new SignalPayload();
		switch (currentState) {
			case Idle:
				break;
			case RunningFirstAnimation:
				break;
			case RunningSecondAnimation:
				break;
			case Restoring:
				break;
			case ForceStopping:
				break;
			case Shutdown:
				break;
			}
		return null; // no more transitions
	}


	/**
	 * Posts the callable and blocks on a one-count latch until it finishes, then returns its
	 * result. guardSatisfied starts false, so a throwing callable counts as a refused transition.
	 */
	private boolean callConnectionOnMainThread(final Callable<Boolean> callable) {
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicBoolean guardSatisfied = new AtomicBoolean();

		mMainThreadPoster.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					guardSatisfied.set(callable.call());
				} catch (Throwable throwable) {
					mLogger.e("GenericLoopedAnimationStateMachineImpl", "Error when running connection method", throwable);
				}
				// Counted down after the catch, so the waiting thread is released even when the
				// callable throws.
				latch.countDown();
			}
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
			// If the wait is interrupted, the method returns whatever guardSatisfied holds at that
			// moment, which is false if the callable has not finished.
			mLogger.e("GenericLoopedAnimationStateMachineImpl", "Thread interrupted when running connection method", e);
		}

		return guardSatisfied.get();
	}
}
