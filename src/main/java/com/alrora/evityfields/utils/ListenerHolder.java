/*
 * Base for classes that hold listeners by weak reference, so a held listener can still be
 * garbage-collected. Membership is by identity: adding skips a listener already present, and
 * removing drops the first match. Both lock on the list, which subclasses can also reach directly.
 */
package com.alrora.evityfields.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ListIterator;

public abstract class ListenerHolder<RefType> {
    protected final ArrayList<WeakReference<RefType>> listenerRefs;

    public ListenerHolder() {
        listenerRefs = new ArrayList<>();
    }

    public void addListener(RefType listener) {
        synchronized (listenerRefs) {
            for (WeakReference<RefType> ref : listenerRefs) {
                if (ref.get() == listener) return;
            }
            listenerRefs.add(new WeakReference<>(listener));
        }
    }

    public void removeListener(RefType listener) {
        synchronized (listenerRefs) {
            ListIterator<WeakReference<RefType>> it = listenerRefs.listIterator();
            while (it.hasNext()) {
                if (it.next().get() == listener) {
                    it.remove();
                    return;
                }
            }
        }
    }
}
