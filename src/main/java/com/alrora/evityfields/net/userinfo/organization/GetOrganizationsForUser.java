/*
 * Fetches one page of the signed-in user's organizations from the backend. sendRequest passes the
 * current authorization and the stored page index and size to the dispatcher. The converter given
 * to the superclass then turns the returned search result into an Organization array.
 */
package com.alrora.evityfields.net.userinfo.organization;

import com.alrora.evityfields.authentication.AuthenticationManager;
import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.backend.BackendRequestDispatcher;

import java.io.IOException;

public class GetOrganizationsForUser extends NetRequest<Organization[], OrganizationsSearchResult> {
	private final int pageIndex;
	private final int pageSize;

	public GetOrganizationsForUser(AuthenticationManager authenticationManager, BackendRequestDispatcher backendRequestDispatcher,
	                               int pageIndex, int pageSize) {
		super(new OrganizationSearchResultConverter(), authenticationManager, backendRequestDispatcher);

		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	@Override
	protected Result<OrganizationsSearchResult> sendRequest(BackendRequestDispatcher backendRequestDispatcher)
			throws IOException {
		return backendRequestDispatcher.getOrganizationsForUser(getAuthorization(), pageIndex, pageSize);
	}
}
