package com.alrora.evityfields.utils;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Line-oriented command handler. init supplies the reply writer before any interpret call.
 */
public interface DebugShell {
    void init(PrintWriter output);

    /**
     * Interpret a command input
     * @param command the received line, or null if disconnected
     * @return true to continue, false to stop the client communication thread
     */
    boolean interpret(String command) throws IOException;
}
