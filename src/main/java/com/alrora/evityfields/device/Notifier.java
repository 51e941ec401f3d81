/*
 * A single callback that the notify loops apply once to each live listener.
 */
package com.alrora.evityfields.device;

public interface Notifier<Listener> {
    void notify(Listener listener);
}
