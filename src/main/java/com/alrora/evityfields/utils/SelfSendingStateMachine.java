package com.alrora.evityfields.utils;

import com.jayway.annostatemachine.SignalPayload;
import com.jayway.annostatemachine.StateMachineFront;

/**
 * A SelfSendingStateMachine is a state machine that extends this class.
 * Use sendToSelf to send a signal to itself.
 * Sending only has an effect if the instance is a StateMachineFront.
 */
public abstract class SelfSendingStateMachine {

    /**
     * Does nothing when the instance is not a StateMachineFront. The signal's enum type is not
     * checked by the cast.
     */
    public <SignalType extends Enum> void sendToSelf(SignalType signal, SignalPayload payload) {
        if (this instanceof StateMachineFront) {
            ((StateMachineFront<SignalType>) this).send(signal, payload);
        }
    }

    public <SignalType extends Enum> void sendToSelf(SignalType signal) {
        if (this instanceof StateMachineFront) {
            ((StateMachineFront<SignalType>) this).send(signal);
        }
    }
}
