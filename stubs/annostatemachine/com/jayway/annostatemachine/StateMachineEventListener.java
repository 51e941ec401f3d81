package com.jayway.annostatemachine;

/**
 * Stand-in for the library's listener of dispatched signals and state changes
 * (com.jayway.annostatemachine).
 */
public interface StateMachineEventListener {

    void onDispatchingSignal(Object state, Object signal);

    void onChangingState(Object from, Object to);
}
