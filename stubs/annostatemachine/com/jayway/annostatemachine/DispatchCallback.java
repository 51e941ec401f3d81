package com.jayway.annostatemachine;

/**
 * Stand-in for the library's callback (com.jayway.annostatemachine) through which a dispatcher
 * hands a signal back to its machine, on the dispatcher's thread.
 */
public interface DispatchCallback {

    void dispatchBlocking(Enum signal, SignalPayload payload);
}
