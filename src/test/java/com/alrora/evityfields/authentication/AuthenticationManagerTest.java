package com.alrora.evityfields.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrora.evityfields.net.userinfo.organization.Organization;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AuthenticationManagerTest {

    /**
     * Reads use poll with a 10-second timeout, so an event that never arrives yields null and
     * fails an assertion instead of hanging the test.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Stays at zero unless the manager really reaches the Authenticator, which lets the
     * empty-input test show that the rejection came before it.
     */
    private int authenticatorCalls;
    private String token = "token";

    private final AuthenticationManager.Listener listener = new AuthenticationManager.Listener() {
        public void onAuthenticationStatusUpdated(AuthenticationStatus status) { events.add(status); }
        public void onAuthenticationError() { events.add("error"); }
    };

    private AuthenticationManager manager() {
        AuthenticationManager manager = new AuthenticationManager(new Authenticator() {
            public void authenticate(String username, String password, Listener result) {
                authenticatorCalls++;
                result.onAuthenticationSuccess(token);
            }
        });
        manager.addListener(listener);
        return manager;
    }

    @Test
    public void emptyNameOrPasswordFailsWithoutTheAuthenticator() throws Exception {
        AuthenticationManager manager = manager();
        manager.requestAuthentication("", "secret");
        // An empty user name must produce an error event, whatever statuses come before it.
        assertEquals("error", nextNot(AuthenticationStatus.UNAUTHORIZED));
        manager.requestAuthentication("tech", "");
        assertEquals("error", nextNot(AuthenticationStatus.UNAUTHORIZED));
        // Zero calls proves that both rejections happened without asking the Authenticator.
        assertEquals(0, authenticatorCalls);
        assertFalse(manager.isAuthenticated());
    }

    @Test
    public void successWithAnEmptyTokenFails() throws Exception {
        // An empty token counts as a failure even though the Authenticator reported success.
        token = "";
        AuthenticationManager manager = manager();
        manager.requestAuthentication("tech", "secret");
        assertEquals("error", nextNot(AuthenticationStatus.UNAUTHORIZED));
        assertFalse(manager.isAuthenticated());
        assertNull(manager.getAuthorizationString());
    }

    @Test
    public void logOutUnauthorizesAndForgetsTheOrganization() throws Exception {
        AuthenticationManager manager = manager();
        manager.requestAuthentication("tech", "secret");
        assertEquals(AuthenticationStatus.AUTHORIZED, nextNot(AuthenticationStatus.UNAUTHORIZED));
        assertTrue(manager.isAuthenticated());
        // The authorization string is the token after a "Bearer " prefix, so token gives "Bearer
        // token".
        assertEquals("Bearer token", manager.getAuthorizationString());
        manager.setActiveOrganization(new Organization());

        manager.logOut();
        // Polled directly rather than through nextNot, because here UNAUTHORIZED is itself the
        // expected event.
        assertEquals(AuthenticationStatus.UNAUTHORIZED, events.poll(10, TimeUnit.SECONDS));
        assertFalse(manager.isAuthenticated());
        assertNull(manager.getAuthorizationString());
        assertNull(manager.getActiveOrganization());
    }

    @Test
    public void aListenerThatRemovesItselfWhenNotifiedLeavesTheNextOneNotified() throws Exception {
        AuthenticationManager manager = manager();
        manager.removeListener(listener);
        AuthenticationManager.Listener once = new AuthenticationManager.Listener() {
            public void onAuthenticationStatusUpdated(AuthenticationStatus status) {
                if (status == AuthenticationStatus.AUTHORIZED) {
                    manager.removeListener(this);
                }
            }
            public void onAuthenticationError() { }
        };
        manager.addListener(once);
        // Added after once, so it still has to be notified after once removes itself during the
        // AUTHORIZED notification; hearing AUTHORIZED here shows that the removal skipped no one.
        manager.addListener(listener);
        manager.requestAuthentication("tech", "secret");
        assertEquals(AuthenticationStatus.AUTHORIZED, nextNot(AuthenticationStatus.UNAUTHORIZED));
        manager.removeListener(once);
    }

    /**
     * The next event other than the status, which also follows every failure.
     */
    private Object nextNot(Object status) throws InterruptedException {
        Object event;
        // Compares with ==, by identity; a poll timeout returns null, which ends the loop and is
        // returned, so the caller's assertion fails instead of waiting forever.
        do {
            event = events.poll(10, TimeUnit.SECONDS);
        } while (event == status);
        return event;
    }
}
