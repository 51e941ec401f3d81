package com.alrora.evityfields.net;

/**
 * Describes why a request produced no usable data; responseCode is the HTTP code where one exists.
 */
public class NetError {

    private final int responseCode;
    private Type type;

    /**
     * The request was successful but no data was returned
     */
    public static NetError emptyResult(int responseCode) {
        return new NetError(Type.EmptyResult, responseCode);
    }

    protected NetError(Type type, int responseCode) {
        this.responseCode = responseCode;
        this.type = type;
    }

    public static NetError generic(int responseCode) {
        return new NetError(Type.Generic, responseCode);
    }

    /**
     * 0 is passed when bad data was found before any response code was known.
     */
    public static NetError parseError(int responseCode) {
        return new NetError(Type.ParseFailed, responseCode);
    }

    /**
     * No HTTP exchange took place for these two, so the response code is 0.
     */
    public static NetError internalClientError() {
        return new NetError(Type.InternalClientError, 0);
    }

    public static NetError networkError() {
        return new NetError(Type.NetworkError, 0);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Type getType() {
        return type;
    }

    public enum Type {

        // Default if response code not splitted out
        Generic,

        // Could not parse the received data
        ParseFailed,

        // Could not create request, something was wrong in the client code
        InternalClientError,

        // Trying to create a resource that already exists
        Conflict,

        // Request was successful but no data was returned
        EmptyResult,

        // Could not send request due to network error
        NetworkError

    }
}
