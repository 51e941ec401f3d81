package com.jayway.annostatemachine;

import com.jayway.annostatemachine.utils.StateMachineLogger;
import com.jayway.annostatemachine.utils.SystemOutLogger;

/**
 * Stand-in for the library's global configuration (com.jayway.annostatemachine): the logger the
 * machines report their errors to.
 */
public class Config {

    private static final Config INSTANCE = new Config();

    private final StateMachineLogger logger = new SystemOutLogger();

    public static Config get() {
        return INSTANCE;
    }

    public StateMachineLogger getLogger() {
        return logger;
    }
}
