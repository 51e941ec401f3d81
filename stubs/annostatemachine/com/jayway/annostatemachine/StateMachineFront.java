package com.jayway.annostatemachine;

/**
 * Stand-in for the library's sending side of a state machine (com.jayway.annostatemachine).
 */
public interface StateMachineFront<SignalType> {

    void send(SignalType signal);

    void send(SignalType signal, SignalPayload payload);
}
