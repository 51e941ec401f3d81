/*
 * Wraps another BackendRequestDispatcher and caches successful results of getOrganizationsForUser
 * and getFacilities in memory. Entries are keyed by token plus request parameters, and their
 * timestamps come from Chronos.elapsedRealtime. An entry older than CACHE_VALIDITY_TIME is removed
 * only when the same key is looked up again, so unused entries stay in the maps. registerDevice
 * and login always pass straight through. A hit returns the very Result object stored earlier, so
 * every caller shares that instance.
 */
package com.alrora.evityfields.net.backend;

import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.login.LoginResponse;
import com.alrora.evityfields.net.onboarding.OnboardingConfig;
import com.alrora.evityfields.net.userinfo.facility.TreeUnitDto;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.net.userinfo.organization.OrganizationsSearchResult;
import com.alrora.evityfields.utils.Chronos;

import java.io.IOException;
import java.util.HashMap;

public class CachedBackendRequestDispatcher implements BackendRequestDispatcher {

    private final static String TAG = CachedBackendRequestDispatcher.class.getSimpleName();
    /**
     * Uses the same unit as Chronos.elapsedRealtime, because it is compared with differences of
     * those readings.
     */
    private final long CACHE_VALIDITY_TIME; // Time until cached item is old and will be purged
    private final BackendRequestDispatcher dispatcher;
    private final Chronos timeKeeper;

    private HashMap<GetOrganizationsRequest, CacheHolder<NetRequest.Result<OrganizationsSearchResult>>> getOrganizationsCache = new HashMap<>();
    private HashMap<GetFacilitiesRequest, CacheHolder<NetRequest.Result<TreeUnitDto>>> getFacilitiesCache = new HashMap<>();

    public CachedBackendRequestDispatcher(BackendRequestDispatcher dispatcher, Chronos chronos, long cacheValidityTime) {
        this.CACHE_VALIDITY_TIME = cacheValidityTime;
        this.dispatcher = dispatcher;
        this.timeKeeper = chronos;
    }

    @Override
    public NetRequest.Result<OrganizationsSearchResult> getOrganizationsForUser(String authorizationToken, int pageIndex, int pageSize) throws IOException {
        // The token is part of the key, so a different token, for example after a new login,
        // misses the cache.
        GetOrganizationsRequest cacheKey = new GetOrganizationsRequest();
        cacheKey.pageSize = pageSize;
        cacheKey.pageIndex = pageIndex;
        cacheKey.accessToken = authorizationToken;

        CacheHolder<NetRequest.Result<OrganizationsSearchResult>> cachedResult = getOrganizationsCache.get(cacheKey);

        if(cachedResult != null) {
            // An expired entry is removed before the refetch; if the refetch fails, nothing
            // replaces it.
            if(cacheIsTooOld(cachedResult.timestamp)) {
                getOrganizationsCache.remove(cacheKey);
            } else {
                Logger.d(TAG, "Using cached response for getOrganizationsForUser, pageIndex=" + pageIndex);
                return cachedResult.cachedValue;
            }
        }

        NetRequest.Result<OrganizationsSearchResult> getOrganizationsResult = dispatcher.getOrganizationsForUser(authorizationToken, pageIndex, pageSize);
        CacheHolder<NetRequest.Result<OrganizationsSearchResult>> responseCache = new CacheHolder<>();
        responseCache.cachedValue = getOrganizationsResult;
        // The timestamp is taken after the delegate returns, so an entry's age counts from when
        // its response arrived.
        responseCache.timestamp = timeKeeper.elapsedRealtime();
        if(getOrganizationsResult.isSuccess()) {
            // Only cache successful requests so that the client will always get a fresh result in case of a failed request
            getOrganizationsCache.put(cacheKey, responseCache);
        }
        return getOrganizationsResult;
    }

    /**
     * The comparison is strict. Example: with validity 60000 and an entry stored at 1000, a lookup
     * at 61000 has age 60000 and is still served; one at 61001 is purged and refetched.
     */
    private boolean cacheIsTooOld(long timestampRealTime) {
        return (timeKeeper.elapsedRealtime() - timestampRealTime) > CACHE_VALIDITY_TIME;
    }

    @Override
    public NetRequest.Result<OnboardingConfig> registerDevice(String authorizationToken, String ownerUnitId, String deviceId, String serialNumber, int deviceType, String facilityId, String deviceName, String description) throws IOException {
        return dispatcher.registerDevice(authorizationToken, ownerUnitId, deviceId, serialNumber, deviceType, facilityId, deviceName, description);
    }

    @Override
    public NetRequest.Result<LoginResponse> login(String username, String password) throws IOException {
        return dispatcher.login(username, password);
    }

    @Override
    public NetRequest.Result<TreeUnitDto> getFacilities(String authorizationToken, Organization navigatorOrganization) throws IOException {

        GetFacilitiesRequest key = new GetFacilitiesRequest();
        key.accessToken = authorizationToken;
        // The equality of this key relies on Organization.equals.
        key.organization = navigatorOrganization;

        CacheHolder<NetRequest.Result<TreeUnitDto>> cachedResult = getFacilitiesCache.get(key);

        if(cachedResult != null) {
            if(cacheIsTooOld(cachedResult.timestamp)) {
                getFacilitiesCache.remove(key);
            } else {
                return cachedResult.cachedValue;
            }
        }
        NetRequest.Result<TreeUnitDto> getFacilitiesResult = dispatcher.getFacilities(authorizationToken, navigatorOrganization);
        if(getFacilitiesResult.isSuccess()) {
            CacheHolder<NetRequest.Result<TreeUnitDto>> cacheHolder = new CacheHolder<>();
            cacheHolder.cachedValue = getFacilitiesResult;
            cacheHolder.timestamp = timeKeeper.elapsedRealtime();
            // Only cache on successful requests
            getFacilitiesCache.put(key, cacheHolder);
        }
        return getFacilitiesResult;
    }

    /**
     * One cache entry: the stored Result and the elapsedRealtime reading taken when it was stored.
     */
    private static class CacheHolder<Type> {
        Type cachedValue;
        long timestamp;
    }

    private static class GetFacilitiesRequest {
        String accessToken;
        Organization organization;

        @Override
        public int hashCode() {
            // A null field adds 0. The sum agrees with equals, because equal keys have equal
            // fields and so equal hashes.
            return 17 + (accessToken != null ? accessToken.hashCode() : 0) + (organization != null ? organization.hashCode() : 0);
        }

        @Override
        public boolean equals(Object o) {

            if(!(o instanceof GetFacilitiesRequest)) {
                return false;
            }
            GetFacilitiesRequest other = (GetFacilitiesRequest) o;
            // Each field is compared in a null-aware way: two nulls match, while null and non-null
            // differ.
            boolean equal = true;
            if(accessToken != null) {
                equal = accessToken.equals(other.accessToken);
            } else {
                equal = other.accessToken == null;
            }
            if(equal) {
                if(organization != null) {
                    equal = organization.equals(other.organization);
                } else {
                    equal = other.organization == null;
                }
            }
            return equal;
        }
    }

    private static class GetOrganizationsRequest {
        int pageSize;
        int pageIndex;
        String accessToken;

        @Override
        public int hashCode() {
            // Summing lets swapped values collide, for example index 0 with size 20 and index 20
            // with size 0. That only shares a bucket, because equals still tells them apart.
            return 17 + pageIndex + pageSize + (accessToken != null ? accessToken.hashCode() : 0);
        }

        @Override
        public boolean equals(Object o) {

            if(!(o instanceof GetOrganizationsRequest)) {
                return false;
            }

            GetOrganizationsRequest other = (GetOrganizationsRequest) o;
            boolean equal = accessToken != null ? accessToken.equals(other.accessToken) : other.accessToken == null;
            equal = equal && pageIndex == other.pageIndex && pageSize == other.pageSize;
            return equal;
        }
    }
}
