/*
 * Forwards annostatemachine events to Logger at debug level under a fixed tag, formatting a signal
 * dispatch as "sig S -> [state]" and a transition as "[from] to [to]".
 */
package com.alrora.evityfields.logging;

import com.jayway.annostatemachine.StateMachineEventListener;

public class LoggerStateMachineLogger implements StateMachineEventListener {

    private final String tag;

    public LoggerStateMachineLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void onDispatchingSignal(Object state, Object signal) {
        Logger.d(tag,
                String.format("sig %s -> [%s]", signal, state));
    }

    @Override
    public void onChangingState(Object from, Object to) {
        Logger.d(tag, String.format("[%s] to [%s]", from, to));
    }
}
