package com.jayway.annostatemachine;

import com.jayway.annostatemachine.utils.StateMachineLogger;

/**
 * Stand-in for the library's dispatcher base (com.jayway.annostatemachine): decides on which
 * thread, and when, a machine handles its signals.
 */
public abstract class SignalDispatcher {

    public abstract void dispatch(Enum signal, SignalPayload payload, DispatchCallback dispatchCallback, StateMachineLogger logger);

    public abstract void runOnDispatchThread(Runnable runnable, StateMachineLogger logger);

    public abstract void shutDown();
}
