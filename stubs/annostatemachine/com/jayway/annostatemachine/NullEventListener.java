package com.jayway.annostatemachine;

/**
 * Stand-in for the library's listener that ignores every event (com.jayway.annostatemachine).
 */
public class NullEventListener implements StateMachineEventListener {

    @Override
    public void onDispatchingSignal(Object state, Object signal) {
    }

    @Override
    public void onChangingState(Object from, Object to) {
    }
}
