/*
 * Backend invokes it on its executor thread once a request completes.
 */
package com.alrora.evityfields.net.backend;

public interface BackendResponseCallback<T> {

    void onResult(T result);

}
