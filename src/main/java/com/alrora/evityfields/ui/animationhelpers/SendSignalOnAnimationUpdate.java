/*
 * Turns Android Animator callbacks into state-machine signals: start, end and cancel each send
 * their configured signal to a weakly held StateMachineFront, and repeat sends nothing. Because
 * the reference is weak, an animation that outlives its machine sends nothing once the machine has
 * been collected.
 */
package com.alrora.evityfields.ui.animationhelpers;

import android.animation.Animator;

import com.jayway.annostatemachine.StateMachineFront;

import java.lang.ref.WeakReference;

class SendSignalOnAnimationUpdate<SignalType> implements Animator.AnimatorListener {
    private final WeakReference<StateMachineFront<SignalType>> stateMachineRef;
    
    /**
     * The same value may be passed for more than one of these; the machines in this package pass
     * AnimationStopped for both stop and cancel.
     */
    private final SignalType startSignal;
    private final SignalType stopSignal;
    private final SignalType cancelSignal;

    public SendSignalOnAnimationUpdate(final SignalType startSignal,
                                       final SignalType stopSignal,
                                       final SignalType cancelSignal,
                                       final StateMachineFront<SignalType> stateMachine) {
        stateMachineRef = new WeakReference<>(stateMachine);
        this.startSignal = startSignal;
        this.stopSignal = stopSignal;
        this.cancelSignal = cancelSignal;
    }
    
    @Override
    public void onAnimationStart(final Animator animation) {
        final StateMachineFront<SignalType> stateMachine = stateMachineRef.get();
        if (stateMachine != null) {
            stateMachine.send(startSignal);
        }
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        final StateMachineFront<SignalType> stateMachine = stateMachineRef.get();
        if (stateMachine != null) {
            stateMachine.send(stopSignal);
        }
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
        final StateMachineFront<SignalType> stateMachine = stateMachineRef.get();
        if (stateMachine != null) {
            stateMachine.send(cancelSignal);
        }
    }

    @Override
    public void onAnimationRepeat(final Animator animation) {
    }
}
