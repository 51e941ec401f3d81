/*
 * Shows an organization's facility tree as one indented flat list in which only facility-type rows
 * can be picked. The organization arrives as an intent extra, the first page request fetches the
 * whole tree and flattens it depth-first into rows, and each bind indents a row by its depth.
 */
package com.alrora.evityfields.onboarding.units;

import android.os.Bundle;
import android.view.View;

import com.alrora.evityfields.R;
import com.alrora.evityfields.net.NetError;
import com.alrora.evityfields.net.NetResponse;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.ui.model.UnitTree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

public class SelectFacilityActivity extends SelectUnitActivity<FacilityRowItem> {

    public static final String EXTRA_ORGANIZATION = "organization";

    private final static String TAG = SelectFacilityActivity.class.getSimpleName();

    private Organization selectedOrganization;
    private int indentationSizePx;
    private float defaultLeftMarginPx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        indentationSizePx = getResources().getDimensionPixelOffset(R.dimen.facility_list_indentation_size);
        // 16 dp in pixels: with density 2.0 this is 32 px.
        defaultLeftMarginPx = getResources().getDisplayMetrics().density * 16;
        // Null when the extra is missing or is not an Organization.
        selectedOrganization = retrieveSelectedOrganization(getIntent().getSerializableExtra(EXTRA_ORGANIZATION));
    }

    private Organization retrieveSelectedOrganization(Serializable o) {
        if (o instanceof Organization) {
            return (Organization) o;
        } else {
            return null;
        }
    }

    @Override
    protected NetResponse<Collection<FacilityRowItem>> getItemsSync(int pageIndex, int pageSize) throws ExecutionException, InterruptedException {
        // The backend returns the whole tree at once, so only page 0 fetches; any later page,
        // requested once the list scrolls near its end, yields an empty list.
        if (pageIndex == 0) {
            NetResponse<UnitTree> response = getBackend().getFacilities(selectedOrganization, null).get();
            UnitTree facilitiesTree = response != null ? response.getData() : null;

            ArrayList<FacilityRowItem> items = new ArrayList<>();
            if (facilitiesTree != null) {
                items.addAll(flatten(facilitiesTree, 0));
            }

            // A null response is reported as an internal client error; otherwise the response's
            // own error, if any, travels with the rows.
            return new NetResponse<>(items, response != null ? response.getError() : NetError.internalClientError());
        } else {
            return new NetResponse<>(new ArrayList<>(), null);
        }
    }

    /**
     * Pre-order walk: a node's row comes before its children's rows, each child one level deeper.
     * A root with children A (which has child C) and B gives depths root 0, A 1, C 2, B 1.
     */
    private Collection<? extends FacilityRowItem> flatten(UnitTree item, int depth) {
        ArrayList<FacilityRowItem> items = new ArrayList<>();

        items.add(createFacilityRowForItem(item, depth));

        for (UnitTree child : item.getChildren()) {
            items.addAll(flatten(child, depth + 1));
        }

        return items;
    }

    private FacilityRowItem createFacilityRowForItem(UnitTree item, int depth) {
        return new FacilityRowItem(depth, item);
    }

    @Override
    public void onBindViewHolder(UnitListAdapter.ItemViewHolder holder, FacilityRowItem item) {
        // Only facility nodes can be picked; other nodes act as headings in the tree.
        holder.setSelectable(item.getType() == UnitTree.Type.Facility);

        holder.item = item;
        int symbol = item.getSymbol();
        // A symbol of zero or below means no icon; the icon view is then hidden instead of keeping
        // a recycled holder's image.
        if (symbol > 0) {
            holder.icon.setImageResource(symbol);
        }
        holder.icon.setVisibility(symbol > 0 ? View.VISIBLE : View.GONE);
        holder.name.setText(item.getName());
        // Set on every bind because recycled holders come from rows of other depths: with density
        // 2.0 and a 24 px indentation, depth 2 gives 32 + 48 = 80 px.
        holder.itemView.setPadding(
                (int) (defaultLeftMarginPx + indentationSizePx * item.getDepth()),
                holder.itemView.getPaddingTop(),
                holder.itemView.getPaddingRight(),
                holder.itemView.getPaddingBottom());
    }

    @Override
    protected int getHeaderTitle() {
        return R.string.select_facility_activity_title;
    }

    @Override
    protected int getNoItemsMessage() {
        return R.string.no_facilities_message;
    }

    @Override
    public int getLoadingText() {
        return R.string.fetching_facilities;
    }
}
