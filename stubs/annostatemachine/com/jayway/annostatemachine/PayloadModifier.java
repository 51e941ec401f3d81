package com.jayway.annostatemachine;

/**
 * Stand-in for the library's payload helper (com.jayway.annostatemachine): lets a machine stamp
 * the signal it sends on the payload that travels with it.
 */
public class PayloadModifier {

    @SuppressWarnings("unchecked")
    public static void setSignalOnPayload(Enum signal, SignalPayload payload) {
        payload.setSignal(signal);
    }
}
