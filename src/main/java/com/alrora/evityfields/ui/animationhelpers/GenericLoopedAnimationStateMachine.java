/*
 * Drives a looping two-phase animation on one view. Each running state builds an Animator from its
 * creator, attaches a SendSignalOnAnimationUpdate listener that sends AnimationStarted and
 * AnimationStopped back into this machine, and starts the animation. The methods taking a
 * SignalPayload return whether they accept the signal. Of these, loop and restore read the shared
 * shouldStop flag in opposite ways, so for any flag value exactly one of them returns true. The
 * view and all three creators are held weakly, so the caller must keep the creators alive; if a
 * creator has been collected, the machine sends itself ShutDown.
 */
package com.alrora.evityfields.ui.animationhelpers;

import android.animation.Animator;
import android.view.View;

import com.jayway.annostatemachine.SignalPayload;
import com.jayway.annostatemachine.StateMachineFront;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.utils.SelfSendingStateMachine;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class GenericLoopedAnimationStateMachine extends SelfSendingStateMachine {
	
	private final static String TAG = GenericLoopedAnimationStateMachine.class.getSimpleName();
	
	public enum Signal {
        Start,
		AnimationStarted,
		AnimationStopped,
        Stop,
        StopNow,
        ShutDown,
	}
	
	public enum State {
		Idle,
		RunningFirstAnimation,
		RunningSecondAnimation,
        Restoring,
        ForceStopping,
		Shutdown,
	}
    
    /**
     * All four references are weak. If the view has been collected, each start method does
     * nothing; if a creator has been collected, the machine sends itself ShutDown.
     */
    private final WeakReference<View> viewToAnimateRef;
    private final WeakReference<AnimCreator> firstAnimCreatorRef;
    private final WeakReference<AnimCreator> secondAnimCreatorRef;
    private final WeakReference<AnimCreator> restoreAnimCreatorRef;

    /**
     * The most recently created animations, kept so the cancel and abort methods can stop them;
     * they are reset to null on entering Idle or ShutDown.
     */
    private Animator firstAnimation;
    private Animator secondAnimation;
    private Animator restoreAnimation;

    /**
     * Set by setStopFlag and cleared by clearStopFlagIfStartedRequested; loop and restore read it
     * to choose between another cycle and restoring.
     */
    private final AtomicBoolean shouldStop = new AtomicBoolean(false);

    /**
     * Called once per state entry to supply a fresh Animator for the given view; the result must
     * be non-null because a listener is added to it at once.
     */
    public interface AnimCreator {
        Animator createAnimation(View viewToAnimate);
    }

    /**
     * Creates an instance and stores weak references to the view to animate and the animation creators passed as args
     */
    public GenericLoopedAnimationStateMachine(final View viewToAnimate,
                                              final GenericLoopedAnimationStateMachine.AnimCreator firstAnimCreator,
                                              final GenericLoopedAnimationStateMachine.AnimCreator secondAnimCreator,
                                              final GenericLoopedAnimationStateMachine.AnimCreator restoreAnimCreator) {

        viewToAnimateRef = new WeakReference<>(viewToAnimate);
        firstAnimCreatorRef = new WeakReference<>(firstAnimCreator);
        secondAnimCreatorRef = new WeakReference<>(secondAnimCreator);
        restoreAnimCreatorRef = new WeakReference<>(restoreAnimCreator);
    }
    
    /**
     * Drops references to the finished animations so a later start builds new ones; the creators
     * are left in place.
     */
    protected void onEnterIdle() {
        firstAnimation = null;
        secondAnimation = null;
        restoreAnimation = null;
    }
    
    protected void onEnterRunningFirstAnimation() {
        // If the view has been collected, no animation is built, so no AnimationStarted or
        // AnimationStopped signal comes from this entry.
        final View viewToAnimate = viewToAnimateRef.get();
        if (viewToAnimate != null) {
            final AnimCreator firstAnimCreator = firstAnimCreatorRef.get();
            if (firstAnimCreator == null) {
                Logger.w(TAG, "firstAnimCreator has been garbage collected, shutting down");
                // Returns right after self-sending ShutDown so no animation is started while
                // shutdown is pending.
                sendToSelf(Signal.ShutDown);
                return;
            }
            firstAnimation = firstAnimCreator.createAnimation(viewToAnimate);
			// Both the end callback and the cancel callback are given AnimationStopped, so to the
			// machine a cancel looks the same as a normal finish.
			firstAnimation.addListener(new SendSignalOnAnimationUpdate<>(Signal.AnimationStarted, Signal.AnimationStopped, Signal.AnimationStopped, (StateMachineFront) this));
            firstAnimation.start();
        }
    }
    
    /**
     * Mirrors onEnterRunningFirstAnimation with the second creator; the two running states
     * together make up one cycle.
     */
    protected void  onEnterRunningSecondAnimation() {
        final View viewToAnimate = viewToAnimateRef.get();
        if (viewToAnimate != null) {
            final AnimCreator secondAnimCreator = secondAnimCreatorRef.get();
            if (secondAnimCreator == null) {
                Logger.w(TAG, "secondAnimCreator has been garbage collected, shutting down");
                sendToSelf(Signal.ShutDown);
                return;
            }
            secondAnimation = secondAnimCreator.createAnimation(viewToAnimate);
			secondAnimation.addListener(new SendSignalOnAnimationUpdate<>(Signal.AnimationStarted, Signal.AnimationStopped, Signal.AnimationStopped, (StateMachineFront) this));
            secondAnimation.start();
        }
    }

	protected boolean startSecondAnimation(final SignalPayload payload) {
		return true;
	}

    /**
     * Complement of restore: while shouldStop is false, loop returns true and restore returns
     * false; after setStopFlag the two answers swap.
     */
    protected boolean loop(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return !shouldStop.get();
    }

    protected boolean restore(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return shouldStop.get();
    }

    /**
     * Cancelling fires the listener, which sends AnimationStopped back to this machine. A null
     * field means no first animation has been built since the last reset, and the method still
     * returns true.
     */
    protected boolean cancelOngoingFirstAnimation(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        final Animator firstAnimation = this.firstAnimation;
        if (firstAnimation != null) {
            firstAnimation.cancel();
        }
        return true;
    }

    protected boolean cancelOngoingSecondAnimation(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        final Animator secondAnimation = this.secondAnimation;
        if (secondAnimation != null) {
            secondAnimation.cancel();
        }
        return true;
    }
	
    /**
     * Only raises the flag and leaves the running animation going; loop and restore read the flag
     * later.
     */
    protected boolean setStopFlag(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        shouldStop.set(true);
        return true;
    }

    /**
     * Clears the creator references so this machine no longer reaches the caller's creators; the
     * view reference is kept.
     */
    protected void onEnterShutDown() {
        firstAnimCreatorRef.clear();
        secondAnimCreatorRef.clear();
        restoreAnimCreatorRef.clear();
        firstAnimation = null;
        secondAnimation = null;
        restoreAnimation = null;
    }
    
    /**
     * Same build, listen and start pattern as the running states, using the restore creator.
     */
    protected void onEnterRestoring() {
        final View viewToAnimate = viewToAnimateRef.get();
        if (viewToAnimate != null) {
            final AnimCreator restoreAnimCreator = restoreAnimCreatorRef.get();
            if (restoreAnimCreator == null) {
                Logger.w(TAG, "restoreAnimCreator has been garbage collected, shutting down");
                sendToSelf(Signal.ShutDown);
                return;
            }
            restoreAnimation = restoreAnimCreator.createAnimation(viewToAnimate);
			restoreAnimation.addListener(new SendSignalOnAnimationUpdate<>(Signal.AnimationStarted, Signal.AnimationStopped, Signal.AnimationStopped, (StateMachineFront) this));
            restoreAnimation.start();
        }
    }

    /**
     * Unlike startCalledWhenForceStopping, this leaves the field set after the cancel, so it is
     * cleared only on entering Idle or ShutDown.
     */
    protected boolean abortRestore(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        final Animator restoreAnimation = this.restoreAnimation;
        if (restoreAnimation != null) {
            restoreAnimation.cancel();
        }
        return true;
    }
    
    protected boolean restoreDone(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return true;
    }

    protected boolean startFirstAnimation(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return true;
    }

    /**
     * Runs the restore animation with zero duration so the view is restored immediately.
     */
    protected boolean stopNow(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        // Builds a fresh restore animation instead of reusing the field, replacing any earlier
        // one. A zero-duration Animator still calls its start and end listeners, so
        // AnimationStarted and AnimationStopped are still sent.
        final View viewToAnimate = viewToAnimateRef.get();
        if (viewToAnimate != null) {
            final AnimCreator restoreAnimCreator = restoreAnimCreatorRef.get();
            if (restoreAnimCreator == null) {
                Logger.w(TAG, "restoreAnimCreator has been garbage collected, shutting down");
                sendToSelf(Signal.ShutDown);
                // Returns true on this path as well, so the signal is accepted while ShutDown is
                // queued.
                return true;
            }
            restoreAnimation = restoreAnimCreator.createAnimation(viewToAnimate);
            restoreAnimation.setDuration(0L);
			restoreAnimation.addListener(new SendSignalOnAnimationUpdate<>(Signal.AnimationStarted, Signal.AnimationStopped, Signal.AnimationStopped, (StateMachineFront) this));
            restoreAnimation.start();
        }
        return true;
    }

    protected boolean forceStopDone(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return true;
    }

    /**
     * Cancels a pending restore and nulls the field, so a later abortRestore finds nothing to
     * cancel.
     */
    protected boolean startCalledWhenForceStopping(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        final Animator restoreAnimation = this.restoreAnimation;
        if (restoreAnimation != null) {
            restoreAnimation.cancel();
            this.restoreAnimation = null;
        }
        return true;
    }
    
    /**
     * Resets shouldStop whatever signal the payload carries, so loop returns true again
     * afterwards.
     */
    protected boolean clearStopFlagIfStartedRequested(@SuppressWarnings("UnusedParameters") final SignalPayload<Signal> signal) {
    	shouldStop.set(false);
	    return true;
    }

    protected boolean shutDown(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return true;
    }
	
	/**
	 * Accepts any signal and has no side effects.
	 */
	protected boolean swallowAll(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
		return true;
	}
}
