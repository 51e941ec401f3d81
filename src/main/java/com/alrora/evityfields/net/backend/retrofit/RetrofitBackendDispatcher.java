/*
 * Turns each backend operation into a Retrofit call on the injected API. Each method fills a
 * request body from its arguments and runs the call synchronously with execute(), which blocks the
 * calling thread. It then wraps the HTTP status code and parsed body in a NetRequest.Result. No
 * status is interpreted here: a non-2xx response comes back as its code with Retrofit's body,
 * which is null for an unsuccessful response. Network failures surface as the IOException thrown
 * by execute().
 */
package com.alrora.evityfields.net.backend.retrofit;

import com.alrora.evityfields.net.NavigatorRetrofitApi;
import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.backend.BackendRequestDispatcher;
import com.alrora.evityfields.net.login.LoginCredentials;
import com.alrora.evityfields.net.login.LoginResponse;
import com.alrora.evityfields.net.onboarding.OnboardingConfig;
import com.alrora.evityfields.net.onboarding.OnboardingDeviceInfo;
import com.alrora.evityfields.net.userinfo.facility.TreeUnitDto;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.net.userinfo.organization.OrganizationsSearchResult;
import com.alrora.evityfields.net.userinfo.organization.SearchOrganizationsRequestBody;

import java.io.IOException;

import retrofit2.Response;

public class RetrofitBackendDispatcher implements BackendRequestDispatcher {
    private NavigatorRetrofitApi retrofitApi;

    public RetrofitBackendDispatcher(NavigatorRetrofitApi retrofitApi) {
        this.retrofitApi = retrofitApi;
    }

    @Override
    public NetRequest.Result<OrganizationsSearchResult> getOrganizationsForUser(String authorizationToken, int page, int pageSize) throws IOException {
        // Asks for one page of the user's organizations with an empty name filter, sorted
        // ascending by name, with archived set to false. page and pageSize are passed through
        // unchanged, so their numbering follows whatever the server expects.
        SearchOrganizationsRequestBody searchRequestBody = new SearchOrganizationsRequestBody();
        searchRequestBody.filterName = "";
        searchRequestBody.pageSize = pageSize;
        searchRequestBody.pageIndex = page;
        searchRequestBody.searchOrder = new SearchOrganizationsRequestBody.SearchOrder();
        searchRequestBody.searchOrder.order = SearchOrganizationsRequestBody.Order.Asc;
        searchRequestBody.searchOrder.by = SearchOrganizationsRequestBody.Column.Name;
        searchRequestBody.archived = false;

        // The authorization token travels as a separate call argument, not inside the body.
        Response<OrganizationsSearchResult> response = retrofitApi.searchOrganizations(authorizationToken, searchRequestBody)
                .execute();

        return new NetRequest.Result<>(response.code(), response.body());
    }

    @Override
    public NetRequest.Result<OnboardingConfig> registerDevice(String authorizationToken, String ownerUnitId, String deviceId, String serialNumber, int deviceType, String facilityId, String deviceName, String description) throws IOException {
        OnboardingDeviceInfo info = new OnboardingDeviceInfo();
        info.device = new OnboardingDeviceInfo.Device();
        info.device.name = deviceName;
        info.device.description = description;
        info.device.deviceId = deviceId;
        info.device.serialNumber = serialNumber;
        info.device.deviceType = new OnboardingDeviceInfo.Device.DeviceType();
        info.device.deviceType.systemDeviceType = deviceType;
        // The facility relation is attached only for a non-null, non-empty id; otherwise
        // atFacility stays null and the device is sent without one.
        if (facilityId != null && facilityId.length() > 0) {
            info.atFacility = new OnboardingDeviceInfo.RelationItemDetailDto();
            info.atFacility.entityId = facilityId;
        }
        // ownerUnitId is passed beside the body rather than inside OnboardingDeviceInfo.
        Response<OnboardingConfig> response = retrofitApi.onboard(authorizationToken, ownerUnitId, info)
                .execute();

        return new NetRequest.Result<>(response.code(), response.body());
    }

    @Override
    public NetRequest.Result<LoginResponse> login(String username, String password) throws IOException {
        LoginCredentials loginCredentials = new LoginCredentials();
        loginCredentials.username = username;
        loginCredentials.password = password;
        Response<LoginResponse> response = retrofitApi.login(loginCredentials)
                .execute();

        return new NetRequest.Result<>(response.code(), response.body());
    }

    @Override
    public NetRequest.Result<TreeUnitDto> getFacilities(String authorizationToken, Organization theOrganizationToUse) throws IOException {
        // Reads theOrganizationToUse.id directly, so a null organization throws
        // NullPointerException before any request is made.
        retrofit2.Call<TreeUnitDto> unitTree = retrofitApi.getUnitTree(authorizationToken, theOrganizationToUse.id);
        Response<TreeUnitDto> response = unitTree.execute();

        return new NetRequest.Result<>(response.code(), response.body());
    }
}
