/*
 * Immutable read-error value that carries only its Type. The private constructor limits instances
 * to the three factories, and disconnected() is the one that clears DeviceCommunicator's
 * connection flag.
 */
package com.alrora.evityfields.device;

public class ReadError {


    public enum Type {
        GenericError,
        Disconnected,
        ReadConfigFailed
    }

    private final Type type;

    private ReadError(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public static ReadError genericError() {
        return new ReadError(Type.GenericError);
    }

    public static ReadError disconnected() {
        return new ReadError(Type.Disconnected);
    }

    public static ReadError readConfigError() {
        return new ReadError(Type.ReadConfigFailed);
    }
}
