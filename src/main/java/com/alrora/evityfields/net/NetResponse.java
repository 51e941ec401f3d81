/*
 * Pairs parsed data with an optional NetError. Success needs no error and non-null data, so a null
 * parse result counts as failure.
 */
package com.alrora.evityfields.net;

public class NetResponse<ResponseType> {

    private final ResponseType data;
    private final NetError error;

    public NetResponse(ResponseType data, NetError error) {
        this.data = data;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null && data != null;
    }

    public ResponseType getData() {
        return data;
    }

    public NetError getError() {
        return error;
    }
}
