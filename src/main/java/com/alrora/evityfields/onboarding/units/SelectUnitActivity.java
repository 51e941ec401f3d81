/*
 * Base screen for picking one unit from a paged list and returning it as the activity result. The
 * first page loads on the first resume; later pages load in a background task when the list
 * scrolls near its end, and a retry row restarts a failed load. Subclasses supply the blocking
 * page fetch, row binding and texts, while this class tracks whether a fetch is running and
 * whether the last page has arrived.
 */
package com.alrora.evityfields.onboarding.units;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrora.evityfields.R;
import com.alrora.evityfields.net.NetError;
import com.alrora.evityfields.net.NetResponse;
import com.alrora.evityfields.ui.base.BaseActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SelectUnitActivity<ItemModel extends Serializable> extends BaseActivity implements UnitListAdapter.Callback<ItemModel> {

    public static final int DEFAULT_PAGE_SIZE = 10;
    public static final String KEY_SELECTED_ITEM = "selectedItem";
    public static final String KEY_HAD_ITEMS_TO_CHOOSE_FROM = "hadNoItems";
    /**
     * A new page is requested once the last visible row is within this many rows of the end.
     */
    private static final int PRELOAD_THRESHOLD = 5;
    private Runnable finishRunnable;
    private GetItemsAsyncTask<ItemModel> getItemsAsyncTask;
    private UnitListAdapter<ItemModel> listAdapter;
    /**
     * Makes the first load run on the first onResume only, not on each later resume.
     */
    private boolean hasDoneInitialItemLoad;

    @BindView(R.id.emptyView) public TextView emptyView;
    @BindView(R.id.list) public RecyclerView list;
    @BindView(R.id.toolbarTitle) public TextView title;
    @BindView(R.id.logo) public View logo;

    /**
     * Set before each fetch and cleared only when a page arrives successfully, so scrolling never
     * starts a second fetch meanwhile; after a failed load it stays set and only onRetry starts
     * the next fetch.
     */
    private AtomicBoolean fetchingItems = new AtomicBoolean(false);
    /**
     * Set once a page comes back empty or shorter than the page size; scrolling then requests
     * nothing more.
     */
    private boolean allItemsFetched;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(getMainLooper());
        setContentView(R.layout.activity_select_unit);
        ButterKnife.bind(this);

        setUpList();

        title.setText(getHeaderTitle());

        logo.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Shows the loading row at once; the fetch itself starts in onResume.
        listAdapter.onLoadingItems();
    }

    @Override
    protected void onResume() {
        if (!hasDoneInitialItemLoad) {
            hasDoneInitialItemLoad = true;
            doInitialLoadItems();
        }
        super.onResume();
    }

    private void doInitialLoadItems() {
        getItemsAsyncTask = new GetItemsAsyncTask<>(0, DEFAULT_PAGE_SIZE, this);
        fetchingItems.set(true);
        getItemsAsyncTask.execute();

        emptyView.setText(getNoItemsMessage());
    }

    private void setUpList() {
        listAdapter = new UnitListAdapter<>(this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(linearLayoutManager);
        list.setAdapter(listAdapter);
        list.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        if (!allItemsFetched && !fetchingItems.get()) {
                            int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                            // With 20 rows and no status row, the fetch starts once the last
                            // visible position is 16 or more.
                            if (lastItemPosition > listAdapter.getItemCount() - PRELOAD_THRESHOLD) {
                                fetchingItems.set(true);

                                // Posted rather than run here, since RecyclerView rejects adapter
                                // change notifications made inside a scroll callback.
                                list.post(() -> listAdapter.onLoadingItems());

                                // The page index follows from the rows shown: 20 rows give 20 / 10
                                // = 2. The loading row is not counted yet, because its insertion
                                // is still pending.
                                getItemsAsyncTask = new GetItemsAsyncTask<>(listAdapter.getItemCount() / DEFAULT_PAGE_SIZE, DEFAULT_PAGE_SIZE, SelectUnitActivity.this);
                                getItemsAsyncTask.execute();
                            }
                        }
                    }
                }
        );

        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Spacing comes from the row's own top padding, not from offsets: the first row
                // gets card padding plus spacing, every other row only card padding, and the
                // offsets are zeroed.
                if (parent.getChildAdapterPosition(view) == 0) {
                    view.setPadding(
                            view.getPaddingLeft(),
                            getResources().getDimensionPixelOffset(R.dimen.onboardingCardTopPadding)
                                    + getResources().getDimensionPixelOffset(R.dimen.onboardingCardSpacing),
                            view.getPaddingRight(),
                            view.getPaddingBottom());
                } else {
                    view.setPadding(
                            view.getPaddingLeft(),
                            getResources().getDimensionPixelOffset(R.dimen.onboardingCardTopPadding),
                            view.getPaddingRight(),
                            view.getPaddingBottom());
                }

                outRect.set(0, 0, 0, 0);
            }
        });
    }

    @Override
    public void onItemSelected(ItemModel selectedItem) {
        Intent result = new Intent();
        result.putExtra(KEY_SELECTED_ITEM, selectedItem);
        // Whether the list held any rows; the loading or error row does not count.
        result.putExtra(KEY_HAD_ITEMS_TO_CHOOSE_FROM, listAdapter.getItemCountExcludingLoadingView() > 0);
        setResult(RESULT_OK, result);
        finishAfterTransition();
    }

    @Override
    public void onBackPressed() {
        // With rows shown, back is a cancelled choice; with none, it returns OK and a false flag,
        // so the caller can tell there was nothing to pick.
        if (listAdapter.getItemCountExcludingLoadingView() > 0) {
            Intent result = new Intent();
            result.putExtra(KEY_HAD_ITEMS_TO_CHOOSE_FROM, true);

            setResult(RESULT_CANCELED, result);
        } else {
            Intent result = new Intent();
            result.putExtra(KEY_HAD_ITEMS_TO_CHOOSE_FROM, false);

            setResult(RESULT_OK, result);
        }
        super.onBackPressed();
    }

    /**
     * Fetches one page off the main thread and applies it to the activity on the main thread. It
     * holds the activity only weakly, so a task that outlives the screen neither keeps it alive
     * nor touches it afterwards.
     */
    private static class GetItemsAsyncTask<ItemModel extends Serializable> extends AsyncTask<Void, Void, NetResponse<Collection<ItemModel>>> {

        private final static String TAG = GetItemsAsyncTask.class.getSimpleName();

        private final WeakReference<SelectUnitActivity<ItemModel>> activityRef;
        private int pageIndex;
        private int pageSize;

        GetItemsAsyncTask(int pageIndex, int pageSize, SelectUnitActivity<ItemModel> activity) {
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected NetResponse<Collection<ItemModel>> doInBackground(Void... voids) {
            SelectUnitActivity<ItemModel> activity = activityRef.get();
            if (activity == null) {
                // Once the activity is collected it stays null, so onPostExecute returns early as
                // well.
                return null;
            }

            try {
                return activity.getItemsSync(pageIndex, pageSize);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                // A failed or interrupted fetch becomes null and is then shown as an internal
                // client error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(NetResponse<Collection<ItemModel>> response) {
            SelectUnitActivity<ItemModel> activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Error paths leave fetchingItems set and turn the status row into the retry row.
            if (response == null) {
                activity.onErrorLoadingItems(NetError.internalClientError());
                return;
            } else if (!response.isSuccessful()) {
                activity.onErrorLoadingItems(response.getError());
                return;
            }

            Collection<ItemModel> items = response.getData();

            // An empty page ends paging; if the list is still empty, it is swapped for the
            // empty-state message.
            if (items == null || items.size() == 0) {
                if (activity.listAdapter.getItemCountExcludingLoadingView() == 0) {
                    activity.list.setVisibility(View.GONE);
                    activity.emptyView.setVisibility(View.VISIBLE);
                    activity.allItemsFetched = true;
                } else {
                    activity.allItemsFetched = true;
                }
            } else {
                activity.listAdapter.appendItems(items);
                if (activity.listAdapter.getItemCountExcludingLoadingView() == 0) {
                    activity.list.setVisibility(View.VISIBLE);
                    activity.emptyView.setVisibility(View.GONE);
                }
            }

            activity.fetchingItems.set(false);

            // A short page is the last one: with page size 10, a page of 7 rows stops further
            // requests.
            if (items == null || items.size() < pageSize) {
                activity.allItemsFetched = true;
            }

            // The loading row goes only after the new rows are inserted above it.
            activity.listAdapter.onFinishedLoadingItems();
        }
    }

    private void onErrorLoadingItems(NetError error) {
        listAdapter.onErrorLoadingItems(R.string.select_item_couldnt_load_items);
    }

    @Override
    public void onRetry() {
        listAdapter.onLoadingItems();

        // Resumes at the page the rows already fill: 20 rows give page 2, so the page that failed
        // is requested again.
        getItemsAsyncTask = new GetItemsAsyncTask<>(listAdapter.getItemCountExcludingLoadingView() / DEFAULT_PAGE_SIZE, DEFAULT_PAGE_SIZE, this);
        fetchingItems.set(true);
        getItemsAsyncTask.execute();
    }

    /**
     * Runs on the task's background thread and may block; a null return or a thrown exception is
     * shown as a load error.
     */
    protected abstract NetResponse<Collection<ItemModel>> getItemsSync(int pageIndex, int pageSize) throws ExecutionException, InterruptedException;

    @Override
    public abstract void onBindViewHolder(UnitListAdapter.ItemViewHolder holder, ItemModel item);

    protected abstract int getHeaderTitle();
    protected abstract int getNoItemsMessage();
}
