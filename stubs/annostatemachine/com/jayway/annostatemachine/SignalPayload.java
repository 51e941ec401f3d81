package com.jayway.annostatemachine;

import java.util.HashMap;

/**
 * Stand-in for the payload class of the annotated state machine library (com.jayway.annostatemachine),
 * which no registry here serves: named values sent along with a signal, and the signal itself.
 */
public class SignalPayload<SignalType> {

    private final HashMap<String, Object> values = new HashMap<>();
    private SignalType signal;

    public SignalPayload<SignalType> put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public <ValueType> ValueType getObject(String key, ValueType defaultValue) {
        return values.containsKey(key) ? (ValueType) values.get(key) : defaultValue;
    }

    public SignalType getSignal() {
        return signal;
    }

    void setSignal(SignalType signal) {
        this.signal = signal;
    }
}
