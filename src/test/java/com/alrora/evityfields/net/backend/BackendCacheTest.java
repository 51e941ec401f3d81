package com.alrora.evityfields.net.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrora.evityfields.AppTestBase;
import com.alrora.evityfields.net.userinfo.organization.Organization;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class BackendCacheTest extends AppTestBase {

    @Test
    public void organizationAndFacilityAnswersAreCachedFor180SecondsPerToken() throws Exception {
        logIn("tech");
        Backend appBackend = app().getBackend();
        int searches = backend.getCallCount("organization/search");
        int trees = backend.getCallCount("unit/org-north/tree");

        Organization[] organizations = appBackend.getOrganizationsForUser(0, 10, null).get().getData();
        assertEquals(2, organizations.length);
        Organization north = organizations[0];
        assertEquals("North Care", north.name);
        assertTrue(appBackend.getFacilities(north, null).get().isSuccessful());
        // At exactly 180 seconds the cached answers are still used, so each count stays one fetch
        // above its baseline.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(180));
        appBackend.getOrganizationsForUser(0, 10, null).get();
        appBackend.getFacilities(north, null).get();
        assertEquals(searches + 1, backend.getCallCount("organization/search"));
        assertEquals(trees + 1, backend.getCallCount("unit/org-north/tree"));

        // One more second, 181 in all, expires both entries, and each is fetched again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        appBackend.getOrganizationsForUser(0, 10, null).get();
        appBackend.getFacilities(north, null).get();
        assertEquals(searches + 2, backend.getCallCount("organization/search"));
        assertEquals(trees + 2, backend.getCallCount("unit/org-north/tree"));

        app().getAuthenticationManager().logOut();
        waitFor("logged out", () -> !app().getAuthenticationManager().isAuthenticated());
        logIn("tech");
        appBackend.getOrganizationsForUser(0, 10, null).get();
        assertEquals(searches + 3, backend.getCallCount("organization/search"));
    }
}
