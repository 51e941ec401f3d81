/*
 * Synchronous backend operations that NetRequest subclasses call from the executor thread. Each
 * returns a NetRequest.Result holding the HTTP code and raw body, and throws IOException when the
 * request cannot be sent. CachedBackendRequestDispatcher wraps another implementation.
 */
package com.alrora.evityfields.net.backend;

import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.login.LoginResponse;
import com.alrora.evityfields.net.onboarding.OnboardingConfig;
import com.alrora.evityfields.net.userinfo.facility.TreeUnitDto;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.net.userinfo.organization.OrganizationsSearchResult;

import java.io.IOException;

public interface BackendRequestDispatcher {

    NetRequest.Result<OrganizationsSearchResult> getOrganizationsForUser(String authorizationToken, int pageIndex, int pageSize) throws IOException;

    /**
     * Takes ownerUnitId before deviceId, matching RegisterDevice and the separate OwnerUnitId
     * header of the onboard endpoint.
     */
    NetRequest.Result<OnboardingConfig> registerDevice(String authorizationToken,
                                                       String ownerUnitId,
                                                       String deviceId,
                                                       String serialNumber,
                                                       int deviceType,
                                                       String facilityId,
                                                       String deviceName,
                                                       String description) throws IOException;

    NetRequest.Result<LoginResponse> login(String username, String password) throws IOException;

    /**
     * Identified by a whole Organization, so a caching implementation's hits depend on
     * Organization's equals and hashCode.
     */
    NetRequest.Result<TreeUnitDto> getFacilities(String authorizationToken, Organization navigatorOrganization) throws IOException;
}
