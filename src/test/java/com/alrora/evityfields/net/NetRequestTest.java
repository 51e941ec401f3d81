/*
 * Tests how the request classes turn a dispatcher's outcome into a NetResponse that holds data, a
 * typed NetError, or neither. Answering stands in for BackendRequestDispatcher and returns or
 * throws whatever the test's Callable gives, so each case is one scripted answer. Requests are run
 * by calling call directly, on the test thread. The cases cover an IOException, bad JSON, a
 * non-200 code, an empty body, an unconvertible facility tree, an empty login answer and a
 * registration conflict.
 */
package com.alrora.evityfields.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrora.evityfields.net.backend.BackendRequestDispatcher;
import com.alrora.evityfields.net.login.Login;
import com.alrora.evityfields.net.login.LoginResponse;
import com.alrora.evityfields.net.onboarding.OnboardingConfig;
import com.alrora.evityfields.net.onboarding.RegisterDevice;
import com.alrora.evityfields.net.userinfo.facility.GetFacilities;
import com.alrora.evityfields.net.userinfo.facility.TreeUnitDto;
import com.alrora.evityfields.net.userinfo.organization.GetOrganizationsForUser;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.net.userinfo.organization.OrganizationsSearchResult;
import com.google.gson.JsonSyntaxException;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.Callable;

public class NetRequestTest {

    /**
     * Answers every call with what the test gives it, or throws it.
     */
    private static class Answering implements BackendRequestDispatcher {
        private final Callable<NetRequest.Result<?>> answer;

        Answering(Callable<NetRequest.Result<?>> answer) {
            this.answer = answer;
        }

        /**
         * The unchecked cast lets one Callable answer every typed method; a result of the wrong
         * type would fail only where the request reads it.
         */
        @SuppressWarnings("unchecked")
        private <T> NetRequest.Result<T> answer() throws IOException {
            try {
                return (NetRequest.Result<T>) answer.call();
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        public NetRequest.Result<OrganizationsSearchResult> getOrganizationsForUser(String token, int pageIndex, int pageSize) throws IOException {
            return answer();
        }

        public NetRequest.Result<OnboardingConfig> registerDevice(String token, String ownerUnitId, String deviceId, String serialNumber, int deviceType, String facilityId, String deviceName, String description) throws IOException {
            return answer();
        }

        public NetRequest.Result<LoginResponse> login(String username, String password) throws IOException {
            return answer();
        }

        public NetRequest.Result<TreeUnitDto> getFacilities(String token, Organization organization) throws IOException {
            return answer();
        }
    }

    private static NetError organizationsError(Callable<NetRequest.Result<?>> answer) throws Exception {
        Answering dispatcher = new Answering(answer);
        // Runs with a null token and page 0 of size 10; every failure case must leave the data
        // null.
        NetResponse<Organization[]> response = new GetOrganizationsForUser(null, dispatcher, 0, 10).call();
        assertNull(response.getData());
        return response.getError();
    }

    @Test
    public void failuresBecomeTheirNetErrors() throws Exception {
        // An IOException from the dispatcher becomes a NetworkError.
        NetError network = organizationsError(() -> { throw new IOException("down"); });
        assertEquals(NetError.Type.NetworkError, network.getType());

        // A JSON syntax error becomes ParseFailed with response code 0, since no code was
        // received.
        NetError badJson = organizationsError(() -> { throw new JsonSyntaxException("bad"); });
        assertEquals(NetError.Type.ParseFailed, badJson.getType());
        assertEquals(0, badJson.getResponseCode());

        // A 503 is an error even with a body: it becomes Generic and keeps the code.
        NetError refused = organizationsError(() -> new NetRequest.Result<>(503, new OrganizationsSearchResult()));
        assertEquals(NetError.Type.Generic, refused.getType());
        assertEquals(503, refused.getResponseCode());

        // A 200 with no body is ParseFailed and keeps code 200.
        NetError empty = organizationsError(() -> new NetRequest.Result<>(200, null));
        assertEquals(NetError.Type.ParseFailed, empty.getType());
        assertEquals(200, empty.getResponseCode());

        // A tree unit with no unit type set cannot be converted, so even a 200 answer is expected
        // to give ParseFailed.
        TreeUnitDto noUnitType = new TreeUnitDto();
        Answering dispatcher = new Answering(() -> new NetRequest.Result<>(200, noUnitType));
        NetResponse<?> unconvertible = new GetFacilities(null, dispatcher, new Organization()).call();
        assertEquals(NetError.Type.ParseFailed, unconvertible.getError().getType());
    }

    @Test
    public void emptyLoginAnswerIsNeitherDataNorError() throws Exception {
        // A 204 with no body from login is expected to be unsuccessful and still carry no error.
        Answering dispatcher = new Answering(() -> new NetRequest.Result<>(204, null));
        NetResponse<LoginResponse> response = new Login(dispatcher, "tech", "secret").call();
        assertFalse(response.isSuccessful());
        assertNull(response.getError());
    }

    @Test
    public void conflictOnRegistrationIsAlreadyOnboarded() throws Exception {
        Answering conflict = new Answering(() -> new NetRequest.Result<>(409, null));
        // A 409 from registration becomes the AlreadyOnboardedError subtype, with type Conflict.
        NetError error = new RegisterDevice(null, conflict, "org", "id", "sn", 0, null, "", "").call().getError();
        assertTrue(error instanceof RegisterDevice.AlreadyOnboardedError);
        assertEquals(NetError.Type.Conflict, error.getType());

        Answering other = new Answering(() -> new NetRequest.Result<>(400, null));
        // Any other failing code, here 400, stays a plain NetError and keeps its code.
        NetError otherError = new RegisterDevice(null, other, "org", "id", "sn", 0, null, "", "").call().getError();
        assertFalse(otherError instanceof RegisterDevice.AlreadyOnboardedError);
        assertEquals(400, otherError.getResponseCode());
    }
}
