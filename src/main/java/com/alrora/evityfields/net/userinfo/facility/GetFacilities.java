/*
 * Fetches an organization's unit tree with the current token. It converts the tree into a UnitTree
 * pruned to facility branches, using FacilitySearchResultConverter over UnitTreeConverter.
 */
package com.alrora.evityfields.net.userinfo.facility;

import com.alrora.evityfields.authentication.AuthenticationManager;
import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.backend.BackendRequestDispatcher;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.ui.model.UnitTree;

import java.io.IOException;

public class GetFacilities extends NetRequest<UnitTree, TreeUnitDto> {
    private final Organization organization;

    public GetFacilities(AuthenticationManager authenticationManager, BackendRequestDispatcher backendRequestDispatcher, Organization organization) {
        super(new FacilitySearchResultConverter(new UnitTreeConverter()), authenticationManager, backendRequestDispatcher);
        this.organization = organization;
    }

    @Override
    protected Result<TreeUnitDto> sendRequest(BackendRequestDispatcher requestDispatcher) throws IOException {
        // The organization is fixed at construction; a null one fails inside the dispatcher when
        // its id is read.
        return requestDispatcher.getFacilities(getAuthorization(), organization);
    }
}
