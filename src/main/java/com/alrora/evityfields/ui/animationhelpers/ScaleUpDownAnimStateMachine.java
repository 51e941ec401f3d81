/*
 * Scales one view up to 1 + ZOOM_FACTOR and down to 1 - ZOOM_FACTOR in a loop, using animations it
 * builds itself, and on stop eases the scale back to 1.0. Each state entry builds an AnimatorSet
 * over scaleX and scaleY, attaches SendSignalOnAnimationUpdate so AnimationStarted and
 * AnimationStopped come back to this machine, and starts the set. The shared shouldStop flag is
 * set by setStopFlag and cleared by clearStopFlagIfStartedRequested. Through loop and restore, the
 * flag decides whether another cycle runs or the scale is restored. Only the view is held, weakly;
 * if it has been collected, no animation starts.
 */
package com.alrora.evityfields.ui.animationhelpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.jayway.annostatemachine.SignalPayload;
import com.jayway.annostatemachine.StateMachineFront;
import com.alrora.evityfields.utils.SelfSendingStateMachine;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Animates View.scaleX/scaleY up and down in a loop. When stopped, the scale is animated back to 1.0.
 */
@Deprecated
public class ScaleUpDownAnimStateMachine extends SelfSendingStateMachine {

	public enum Signal {
		Start,
		AnimationStarted,
		AnimationStopped,
		Stop
	}

	public enum State {
		Idle,
		// Scale up, transition to ScalingDown
		ScalingUp,
		// Scale down, transition to ScalingUp
		ScalingDown,
		// Restore animated scale to 1.0
		Restoring;
	}
    
    private final WeakReference<View> viewToAnimateRef;
    
    /**
     * Kept so the cancel and abort methods can stop the current animation; cleared on entering
     * Idle.
     */
    private Animator scaleUpAnimation;
    private Animator scaleDownAnimation;
    private Animator restoreAnimation;

	/**
	 * Amplitude of the pulse: the view swings between scale 1.01 and 0.99, a total travel of 0.02.
	 */
	private final static float ZOOM_FACTOR = 0.01f;
	private final static float scaleResetSpeed = 0.1f; // scale difference restored per second, e.g. 0.09 takes 0.9s to restore
	private final static int MILLIS_IN_SECOND = 1000;

    /**
     * Set by setStopFlag and cleared by clearStopFlagIfStartedRequested; loop and restore read it
     * in opposite ways.
     */
    private final AtomicBoolean shouldStop = new AtomicBoolean(false);
    
    public ScaleUpDownAnimStateMachine(final View viewToAnimate) {
        viewToAnimateRef = new WeakReference<>(viewToAnimate);
    }
    
    protected void onEnterIdle() {
        scaleUpAnimation = null;
        scaleDownAnimation = null;
        restoreAnimation = null;
    }
    
    /**
     * If the view has been collected, nothing starts here and no signal is sent.
     */
    protected void onEnterScalingUp() {
        final View viewToAnimate = viewToAnimateRef.get();
        if (viewToAnimate != null) {
            scaleUpAnimation = createScaleUpAnimation(viewToAnimate);
			// Both cancel and end map to AnimationStopped, so cancelling a pulse reports the same
			// signal as finishing it.
			scaleUpAnimation.addListener(new SendSignalOnAnimationUpdate<>(Signal.AnimationStarted, Signal.AnimationStopped, Signal.AnimationStopped, (StateMachineFront) this));
            scaleUpAnimation.start();
        }
    }
    
    protected void onEnterScalingDown() {
        final View viewToAnimate = viewToAnimateRef.get();
        if (viewToAnimate != null) {
            scaleDownAnimation = createScaleDownAnimation(viewToAnimate);
			scaleDownAnimation.addListener(new SendSignalOnAnimationUpdate<>(Signal.AnimationStarted, Signal.AnimationStopped, Signal.AnimationStopped, (StateMachineFront) this));
            scaleDownAnimation.start();
        }
    }
    
    protected boolean startScaleDown(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return true;
    }

    protected boolean startScaleUp(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return true;
    }

    /**
     * Complement of restore: for any value of shouldStop, exactly one of the two returns true.
     */
    protected boolean loop(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return !shouldStop.get();
    }


    protected boolean restore(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        return shouldStop.get();
    }


    /**
     * Cancelling leaves scaleX and scaleY wherever they were stopped; a restore built afterwards
     * reads that partway scale as its start value.
     */
    protected boolean cancelOngoingScaleUp(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        final Animator scaleUpAnimation = this.scaleUpAnimation;
        if (scaleUpAnimation != null) {
            scaleUpAnimation.cancel();
        }
        return true;
    }

    protected boolean cancelOngoingScaleDown(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        final Animator scaleDownAnimation = this.scaleDownAnimation;
        if (scaleDownAnimation != null) {
            scaleDownAnimation.cancel();
        }
        return true;
    }
	
    /**
     * Leaves the current pulse running; loop and restore read the flag later.
     */
    protected boolean setStopFlag(@SuppressWarnings("UnusedParameters") final SignalPayload payload) {
        shouldStop.set(true);
        return true;
    }


    protected void onEnterRestoring() {
        final View viewToAnimate = viewToAnimateRef.get();
        if (viewToAnimate != null) {
            restoreAnimation = createRestoreAnimation(viewToAnimate);
			restoreAnimation.addListener(new SendSignalOnAnimationUpdate<>(Signal.AnimationStarted, Signal.AnimationStopped, Signal.AnimationStopped, (StateMachineFront) this));
            restoreAnimation.start();
        }
    }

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

	
    /**
     * Clears the flag whatever the signal, so looping can resume.
     */
    protected boolean clearStopFlagIfStartedRequested(@SuppressWarnings("UnusedParameters") final SignalPayload<Signal> signal) {
    	shouldStop.set(false);
	    return true;
    }

	/**
	 * Create an animation which scales the view up a bit
	 */
    private static Animator createScaleUpAnimation(final View viewToAnimate) {
        // Starts from the current scale rather than from 1.0, so a scale-up that begins partway
        // through a scale-down continues without a jump; it ends at 1.01.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewToAnimate, "scaleX",
                viewToAnimate.getScaleX(), 1f + ZOOM_FACTOR);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewToAnimate, "scaleY",
                viewToAnimate.getScaleY(), 1f + ZOOM_FACTOR);
        AnimatorSet scaleUp = new AnimatorSet();
        scaleUp.playTogether(scaleX, scaleY);
        // Scale-up takes 600 ms and scale-down takes 800 ms, so a full cycle lasts 1.4 s.
        scaleUp.setDuration(600);
        scaleUp.setInterpolator(new AccelerateDecelerateInterpolator());
        return scaleUp;
    }

	/**
	 * Create an animation which scales the viewToAnimate down to slightly below its original size,
	 * with 1f-ZOOM_FACTOR as target.
	 */
    private static Animator createScaleDownAnimation(final View viewToAnimate) {
        // Runs from the current scale down to 0.99; from the 1.01 peak this covers 0.02 in 800 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewToAnimate, "scaleX",
                viewToAnimate.getScaleX(), 1f - ZOOM_FACTOR);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewToAnimate, "scaleY",
                viewToAnimate.getScaleY(), 1f - ZOOM_FACTOR);
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleX, scaleY);
        scaleDown.setDuration(800);
        scaleDown.setInterpolator(new AccelerateDecelerateInterpolator());
        return scaleDown;
    }

	/**
	 * Create the restore animation - the animation ends with scaleX,scaleY = 1.0
	 * Duration depends on how far above/below 1.0 the current scaleX is. The restore animation
	 * moves towards 1.0 with a speed of {@link ScaleUpDownAnimStateMachine#scaleResetSpeed} scale units per second
	 */
    private static Animator createRestoreAnimation(final View viewToAnimate) {
        // Only scaleX sets the duration, which relies on scaleY matching it, as it does under the
        // pulse animations.
        float scaleDiff = Math.abs(1.0f - viewToAnimate.getScaleX());
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewToAnimate, "scaleX",
            viewToAnimate.getScaleX(), 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewToAnimate, "scaleY",
            viewToAnimate.getScaleY(), 1f);
        AnimatorSet setBackToStart = new AnimatorSet();
        setBackToStart.playTogether(scaleX, scaleY);
        // Example: a scaleX of 1.01 gives a diff of 0.01, and 0.01 / 0.1 = 0.1 s, times 1000 = 100
        // ms. A scale of exactly 1.0 gives 0 ms, and the long cast drops fractions of a
        // millisecond.
        setBackToStart.setDuration((long) ((scaleDiff / scaleResetSpeed) * MILLIS_IN_SECOND));
        setBackToStart.setInterpolator(new DecelerateInterpolator());
        return setBackToStart;
    }
}
