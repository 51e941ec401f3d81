/*
 * Base for device access back-ends. Subclasses implement listening, reading the config and the
 * various writes, and report their outcomes through the protected notify methods. Those methods
 * fan each event out to every registered listener that is still alive.
 */
package com.alrora.evityfields.device;

import android.nfc.Tag;

import dk.dravavia.nfctool.setting.Setting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ListIterator;

public abstract class DeviceAdapter {

    /**
     * Listeners are held through weak references, so a listener that nothing else references can
     * vanish and silently stop getting events.
     */
    private final ArrayList<WeakReference<Listener>> listenerRefs = new ArrayList<>();

    protected void notifyReadError(final ReadError reason) {
        notify(listener -> listener.onReadError(reason));
    }

    protected void notifyWriteError(final WriteError reason) {
        notify(listener -> listener.onWriteError(reason));
    }

    protected void notifySettingWritten(final Setting setting){
        notify(listener -> listener.onSettingWritten(setting));
    }

    protected void notifyFlagWritten(Flag flag) {
        notify(listener -> listener.onFlagWritten(flag));
    }

    /**
     * A duplicate is detected by identity, so adding the same object twice keeps only one entry.
     */
    public void addListener(Listener listener) {
        synchronized (listenerRefs){
            for (WeakReference<Listener> ref: listenerRefs) {
                Listener existingListener = ref.get();
                if (existingListener == listener) {
                    return;
                }
            }
            listenerRefs.add(new WeakReference(listener));
        }
    }

    /**
     * Removes only the first entry that holds this exact object; an unknown listener is a no-op.
     */
    public void removeListener(Listener listener) {
        synchronized (listenerRefs) {
            for (ListIterator<WeakReference<Listener>> i = listenerRefs.listIterator(); i.hasNext();) {
                Listener existingListener = i.next().get();
                if (existingListener == listener) {
                    i.remove();
                    return;
                }
            }
        }
    }

    /**
     * Callbacks run on the calling thread while the list lock is held. References that have been
     * cleared are pruned in the same pass.
     */
    private void notify(Notifier<Listener> notifyCall) {
        synchronized (listenerRefs) {
            for (ListIterator<WeakReference<Listener>> i = listenerRefs.listIterator(); i.hasNext();) {
                Listener existingListener = i.next().get();
                if (existingListener != null) {
                    notifyCall.notify(existingListener);
                    continue;
                }

                // Opportunistically remove null reference
                i.remove();
            }
        }
    }

    public abstract void startListening();
    public abstract void stopListening();

    /**
     * DeviceCommunicator calls this on a worker thread and treats a null result as a failed config
     * read.
     */
    public abstract DeviceConfig getConfig(Tag tag);
    public abstract void writeIoTHubConnectionString(final String connectionString);
    public abstract void writeSetting(final Setting setting);
    public abstract void setFlag(final Flag flag);

    public interface Listener {
        void onReadError(ReadError reason);
        void onWriteError(WriteError reason);
        void onSettingWritten(Setting setting);
        void onFlagWritten(Flag flag);
    }
}
