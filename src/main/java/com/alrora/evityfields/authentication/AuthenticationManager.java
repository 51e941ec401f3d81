/*
 * Keeps the login session: the current authentication status, the access token and the selected
 * organization, and passes status changes and errors on to listeners. Login requests go in through
 * requestAuthentication as a signal to a generated state machine, which calls back into this class
 * through the Callback methods to store the token and update the status. Listeners are held by
 * weak reference, so a listener no longer referenced elsewhere is skipped when notifying. The
 * session only counts as authenticated once both an AUTHORIZED status and a non-empty token are
 * present.
 */
package com.alrora.evityfields.authentication;

import com.jayway.annostatemachine.SignalPayload;
import com.alrora.evityfields.authentication.generated.AuthenticationStateMachineImpl;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.logging.LoggerStateMachineLogger;
import com.alrora.evityfields.net.userinfo.organization.Organization;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReference;

public class AuthenticationManager implements AuthenticationStateMachine.Callback {

    private static  final String TAG = AuthenticationManager.class.getSimpleName();

    /**
     * Starts as UNKNOWN, so isAuthenticated is false until the state machine reports AUTHORIZED.
     */
    private AtomicReference<AuthenticationStatus> authenticationStatus = new AtomicReference<>(AuthenticationStatus.UNKNOWN);

    private String accessToken;
    private Organization activeOrganization;

    private final ArrayList<WeakReference<AuthenticationManager.Listener>> listenerRefs = new ArrayList<>();
    private final AuthenticationStateMachineImpl stateMachine;

    public AuthenticationManager(Authenticator authenticator) {
        // The machine is given this object as its callback and starts in the Init state, logging
        // its transitions under the state machine class name.
        stateMachine = new AuthenticationStateMachineImpl(authenticator, this);
        stateMachine.init(AuthenticationStateMachine.State.Init,
                new LoggerStateMachineLogger(AuthenticationStateMachine.class.getSimpleName()));
    }

    public boolean isAuthenticated() {
        // Both checks are needed: AUTHORIZED with a null or empty token, or a token with any other
        // status, counts as not authenticated.
        return authenticationStatus.get() == AuthenticationStatus.AUTHORIZED
                && accessToken != null && !accessToken.isEmpty();
    }

    public Organization getActiveOrganization() {
        return activeOrganization;
    }

    public void setActiveOrganization(Organization organization) {
        activeOrganization = organization;
    }

    @Override
    public void onAuthenticationStatusUpdated(AuthenticationStatus status) {
        authenticationStatus.set(status);
        notifyAuthenticationStatusUpdated(status);
    }

    @Override
    public void onAuthenticationError() {
        notifyOnAuthenticationError();
    }

    @Override
    public void onNewAccessToken(String accessToken) {
        this.accessToken = accessToken;
        Logger.d(TAG, "New accessToken received");
    }

    private void notifyOnAuthenticationError() {
        // Listeners run over a copy of the list, so a listener may add or remove listeners from
        // inside this callback.
        synchronized (listenerRefs) {
            for (WeakReference<AuthenticationManager.Listener> listenerRef : new ArrayList<>(listenerRefs)) {
                AuthenticationManager.Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAuthenticationError();
                }
            }
        }
    }

    private void notifyAuthenticationStatusUpdated(AuthenticationStatus status) {
        synchronized (listenerRefs) {
            // Entries whose listener has been garbage collected are skipped here but remain in the
            // list.
            for (WeakReference<AuthenticationManager.Listener> listenerRef : new ArrayList<>(listenerRefs)) {
                AuthenticationManager.Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAuthenticationStatusUpdated(status);
                }
            }
        }
    }

    public void addListener(AuthenticationManager.Listener listener) {
        synchronized (listenerRefs) {
            // Identity comparison keeps one entry per listener object, so adding the same listener
            // twice registers it once.
            for (WeakReference<AuthenticationManager.Listener> wr : listenerRefs) {
                if (wr.get() == listener) {
                    return;
                }
            }

            listenerRefs.add(new WeakReference<>(listener));
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listenerRefs) {
            ListIterator<WeakReference<AuthenticationManager.Listener>> iterator = listenerRefs.listIterator();
            while (iterator.hasNext()) {
                AuthenticationManager.Listener l = iterator.next().get();
                // Only the first matching entry is removed, which is enough because addListener
                // never stores the same listener twice.
                if (l == listener) {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    /**
     * The credentials travel in the payload under the keys that startAuthentication reads; empty
     * values there end in an AuthFailure without contacting the authenticator.
     */
    public void requestAuthentication(String username, String password) {
        SignalPayload<AuthenticationStateMachine.Signal> payload = new SignalPayload<>();
        payload.put(AuthenticationStateMachine.KEY_USERNAME, username);
        payload.put(AuthenticationStateMachine.KEY_PASSWORD, password);
        stateMachine.send(AuthenticationStateMachine.Signal.Authenticate, payload);
    }

    public String getAuthorizationString() {
        if (accessToken != null && !accessToken.isEmpty()) {
            // For a token "abc" this returns "Bearer abc"; with no token, or after logOut, it
            // returns null.
            return "Bearer " + accessToken;
        }

        return null;
    }

    public void logOut() {
        // The access token is dropped, so later requests carry no authorization.
        accessToken = null;
        // The selected organization belongs to the session, so it is cleared together with the
        // token before the state machine is told to log out.
        activeOrganization = null;
        stateMachine.send(AuthenticationStateMachine.Signal.LogOut);
    }

    public interface Listener {
        void onAuthenticationStatusUpdated(AuthenticationStatus authenticationStatus);

        void onAuthenticationError();
    }
}
