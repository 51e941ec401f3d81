/*
 * Lists the current user's organizations page by page and lets any of them be picked. Each page
 * request blocks on the backend call, keeps the returned rows only when the response succeeded,
 * and passes the response's error on to the shared paging logic.
 */
package com.alrora.evityfields.onboarding.units;

import com.alrora.evityfields.R;
import com.alrora.evityfields.net.NetError;
import com.alrora.evityfields.net.NetResponse;
import com.alrora.evityfields.net.userinfo.organization.Organization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

public class SelectOrganizationActivity extends SelectUnitActivity<Organization> {

    private static final String TAG = SelectOrganizationActivity.class.getSimpleName();

    @Override
    protected NetResponse<Collection<Organization>> getItemsSync(int pageIndex, int pageSize) throws ExecutionException, InterruptedException {
        ArrayList<Organization> organizations = new ArrayList<>();
        // Blocks until the backend answers; the shared loading task calls this from its background
        // thread.
        NetResponse<Organization[]> organizationsResponse = getBackend().getOrganizationsForUser(pageIndex, pageSize, null).get();

        // Rows from a failed response are dropped, so only the error reaches the caller.
        if (organizationsResponse != null && organizationsResponse.isSuccessful()) {
            if (organizationsResponse.getData() != null) {
                organizations.addAll(Arrays.asList(organizationsResponse.getData()));
            }
        }

        if (organizationsResponse != null) {
            return new NetResponse<>(organizations, organizationsResponse.getError());
        } else {
            // A missing response is turned into an internal client error.
            return new NetResponse<>(null, NetError.internalClientError());
        }
    }

    @Override
    public void onBindViewHolder(UnitListAdapter.ItemViewHolder holder, Organization item) {
        holder.name.setText(item.name);
        holder.icon.setImageResource(R.drawable.ic_organization);
        holder.item = item;
        holder.icon.setContentDescription(getString(R.string.organization));
        // Every organization row can be picked, unlike non-facility rows in the facility list.
        holder.setSelectable(true);
    }

    @Override
    protected int getHeaderTitle() {
        return R.string.select_organization_title;
    }

    @Override
    protected int getNoItemsMessage() {
        return R.string.no_organizations_message;
    }

    @Override
    public int getLoadingText() {
        return R.string.fetching_organizations;
    }
}
