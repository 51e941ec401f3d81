/*
 * Debug shell that drives a state machine through text commands and echoes what it does. Each line
 * a client sends is looked up as the name of a signal enum constant and sent to the machine; an
 * unknown name gets an error and the list of available signals. As an event listener it logs every
 * dispatched signal and state change, and also prints them to the client writer once init has
 * supplied one.
 */
package com.alrora.evityfields.utils;

import com.jayway.annostatemachine.StateMachineEventListener;
import com.jayway.annostatemachine.StateMachineFront;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.logging.LoggerStateMachineLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;

public class StateMachineDebugger<SignalType extends Enum> implements DebugShell, StateMachineEventListener {

    private static final String ERROR_NO_SUCH_SIGNAL = "No such signal";

    private static final String TAG = StateMachineDebugger.class.getSimpleName();

    private PrintWriter output;

    private final String availSignalsString;
    private final StateMachineFront<SignalType> stateMachine;
    private final LoggerStateMachineLogger logger;

    private Class<SignalType> signalClass;

    public StateMachineDebugger(StateMachineFront<SignalType> stateMachine, Class<SignalType> signalTypeClass) {
        this.stateMachine = stateMachine;
        this.signalClass = signalTypeClass;

        StringBuilder availSignalsBuilder = new StringBuilder();
        availSignalsBuilder.append("Available signals:\n");
        // Collects the enum constant names by reflection once, one per line, for use in the error
        // reply.
        for (Field f : signalTypeClass.getFields()) {
            if (f.isEnumConstant()) {
                availSignalsBuilder.append(f.getName());
                availSignalsBuilder.append("\n");
            }
        }
        this.availSignalsString = availSignalsBuilder.toString();

        this.logger = new LoggerStateMachineLogger("StateMachine");
    }

    @Override
    public void init(PrintWriter output) {
        this.output = output;
    }

    @Override
    public boolean interpret(String command) throws IOException {

        try {
            Logger.d(TAG, "<- " + command);
            // Names must match exactly, including case. A null command, which the bridge passes on
            // disconnect, makes valueOf throw NullPointerException; it is caught below and returns
            // false, which ends the client thread.
            SignalType signal = (SignalType) Enum.valueOf(signalClass, command);
            stateMachine.send(signal);
        } catch (IllegalArgumentException e) {
            output.println(ERROR_NO_SUCH_SIGNAL);
            output.println(availSignalsString);
        } catch (NullPointerException e) {
            return false;
        }

        output.flush();

        return true;
    }

    @Override
    public void onDispatchingSignal(Object state, Object signal) {
        logger.onDispatchingSignal(state, signal);

        // Before any client has connected there is no writer, so events are only logged.
        if (output == null) {
            return;
        }
        output.println("sig " + signal + " -> [" + state + "]");
        output.flush();
    }

    @Override
    public void onChangingState(Object from, Object to) {
        logger.onChangingState(from, to);

        if (output == null) {
            return;
        }
        output.println("[" + from + "] to [" + to + "]");
        output.flush();
    }
}
