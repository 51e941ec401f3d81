/*
 * Retrofit declaration of the backend HTTP endpoints; every call asks for JSON. Callers pass the
 * full Authorization header value themselves, and Retrofit serialises each @Body object into the
 * request.
 */
package com.alrora.evityfields.net;

import com.alrora.evityfields.net.login.LoginCredentials;
import com.alrora.evityfields.net.login.LoginResponse;
import com.alrora.evityfields.net.onboarding.OnboardingConfig;
import com.alrora.evityfields.net.onboarding.OnboardingDeviceInfo;
import com.alrora.evityfields.net.userinfo.facility.TreeUnitDto;
import com.alrora.evityfields.net.userinfo.organization.OrganizationsSearchResult;
import com.alrora.evityfields.net.userinfo.organization.SearchOrganizationsRequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface NavigatorRetrofitApi {

    /**
     * -1 lies outside the 200 to 299 range that NetRequest.Result.isSuccess accepts, so a Result
     * built with it counts as failed.
     */
    int NO_RESPONSE_CODE = -1;


    @Headers({"Accept: application/json"})
    @POST("navigator/api/account/login")
    Call<LoginResponse> login(@Body LoginCredentials body);

    /**
     * With a leading slash, Retrofit resolves the path against the host root and ignores any path
     * in the base URL. login and onboard have no leading slash and resolve relative to the base
     * URL.
     */
    @Headers({"Accept: application/json"})
    @POST("/navigator/api/organization/search")
    Call<OrganizationsSearchResult> searchOrganizations(@Header("Authorization") String authorization, @Body SearchOrganizationsRequestBody body);

    @Headers({"Accept: application/json"})
    @POST("navigator/api/device")
    Call<OnboardingConfig> onboard(@Header("Authorization") String authorization, @Header("OwnerUnitId") String ownerUnitId, @Body OnboardingDeviceInfo body);

    /**
     * The archived=false query is part of the fixed path, so it is sent on every call; only {id}
     * is substituted.
     */
    @Headers({"Accept: application/json"})
    @GET("/navigator/api/unit/{id}/tree?archived=false")
    Call<TreeUnitDto> getUnitTree(@Header("Authorization") String authorizationToken, @Path("id") String id);

}
