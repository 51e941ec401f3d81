/*
 * Checks CachedBackendRequestDispatcher against an in-memory BackendRequestDispatcher that counts
 * its organization and facility calls and answers with whatever status code the test has set. The
 * clock handed to the cache is a lambda reading the mutable now field, so a test moves time
 * forward by adding to it. The 60000 passed in is the validity time measured on that clock. Each
 * test drives the cache and then asserts how many calls went through to the backend.
 */
package com.alrora.evityfields.net.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.login.LoginResponse;
import com.alrora.evityfields.net.onboarding.OnboardingConfig;
import com.alrora.evityfields.net.userinfo.facility.TreeUnitDto;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.net.userinfo.organization.OrganizationsSearchResult;

import org.junit.Test;

public class CachedBackendRequestDispatcherTest {

    /**
     * Starting clock value. The cache reads it through the lambda, so later changes to this field
     * are what its lookups see.
     */
    private long now = 1000;
    /**
     * Status code carried by every backend answer; tests set it to 500 to produce answers that
     * must not be cached.
     */
    private int code = 200;
    private int organizationCalls;
    private int facilityCalls;

    /**
     * Only the two cached calls count. registerDevice and login return null and are not used by
     * these tests.
     */
    private final BackendRequestDispatcher backend = new BackendRequestDispatcher() {
        public NetRequest.Result<OrganizationsSearchResult> getOrganizationsForUser(String token, int pageIndex, int pageSize) {
            organizationCalls++;
            return new NetRequest.Result<>(code, new OrganizationsSearchResult());
        }

        public NetRequest.Result<OnboardingConfig> registerDevice(String token, String ownerUnitId, String deviceId, String serialNumber, int deviceType, String facilityId, String deviceName, String description) {
            return null;
        }

        public NetRequest.Result<LoginResponse> login(String username, String password) {
            return null;
        }

        public NetRequest.Result<TreeUnitDto> getFacilities(String token, Organization organization) {
            facilityCalls++;
            return new NetRequest.Result<>(code, new TreeUnitDto());
        }
    };

    private final CachedBackendRequestDispatcher cache = new CachedBackendRequestDispatcher(backend, () -> now, 60000);

    private static Organization organization(String id) {
        Organization organization = new Organization();
        organization.id = id;
        organization.name = "Care " + id;
        return organization;
    }

    @Test
    public void answersOlderThanTheValidityTimeAreFetchedAgain() throws Exception {
        NetRequest.Result<OrganizationsSearchResult> first = cache.getOrganizationsForUser("token", 0, 10);
        // Exactly 60000 later the same Result object comes back, so an answer whose age equals the
        // validity time is still fresh. One more millisecond forces the second backend call.
        now += 60000;
        assertSame(first, cache.getOrganizationsForUser("token", 0, 10));
        now += 1;
        cache.getOrganizationsForUser("token", 0, 10);
        assertEquals(2, organizationCalls);

        cache.getFacilities("token", organization("a"));
        // 60001 is again one past the validity time, so the second facility lookup reaches the
        // backend.
        now += 60001;
        cache.getFacilities("token", organization("a"));
        assertEquals(2, facilityCalls);
    }

    @Test
    public void failedAnswersAreNeverCached() throws Exception {
        // With code 500 both calls reach the backend. If those answers had been kept, the calls
        // with code 200 would be answered from the cache and both counts would stay at 1.
        code = 500;
        cache.getOrganizationsForUser("token", 0, 10);
        cache.getFacilities("token", organization("a"));
        code = 200;
        cache.getOrganizationsForUser("token", 0, 10);
        cache.getFacilities("token", organization("a"));
        assertEquals(2, organizationCalls);
        assertEquals(2, facilityCalls);
    }

    @Test
    public void anotherTokenPageOrOrganizationMisses() throws Exception {
        cache.getOrganizationsForUser("token", 0, 10);
        cache.getOrganizationsForUser("other", 0, 10);
        cache.getOrganizationsForUser("token", 1, 10);
        // This repeats the first call's arguments, so only three of the four calls reach the
        // backend. Token and page index are each part of the cache key.
        cache.getOrganizationsForUser("token", 0, 10);
        assertEquals(3, organizationCalls);

        cache.getFacilities("token", organization("a"));
        cache.getFacilities("other", organization("a"));
        cache.getFacilities("token", organization("b"));
        // organization() builds a new object on every call, so a hit here shows the key does not
        // compare organizations by object identity.
        cache.getFacilities("token", organization("a"));
        assertEquals(3, facilityCalls);
    }
}
