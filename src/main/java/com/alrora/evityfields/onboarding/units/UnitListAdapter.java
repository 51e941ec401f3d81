/*
 * Backs a RecyclerView with a growing list of items followed by at most one status row, which
 * shows either a loading message or an error with a retry button. The activity drives the status
 * row through onLoadingItems, onFinishedLoadingItems and onErrorLoadingItems, adds fetched pages
 * with appendItems, and receives binding, selection and retry requests through its Callback. Item
 * rows are bound by the callback; the status row is bound here from the loading and error flags.
 */
package com.alrora.evityfields.onboarding.units;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrora.evityfields.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class UnitListAdapter<ItemModel> extends RecyclerView.Adapter<UnitListAdapter.ItemViewHolder> {
    private static final String TAG = UnitListAdapter.class.getSimpleName();
    private static int ITEM_TYPE_LOADING_INDICATOR = 0;
    private static int ITEM_TYPE_UNIT = 1;
    private final ArrayList<ItemModel> items;
    private Callback<ItemModel> callback;
    private AtomicBoolean isLoadingItems = new AtomicBoolean(false);
    private AtomicBoolean errorLoadingItems = new AtomicBoolean(false);
    private int errorText;
    /**
     * Position at which the status row was inserted, or -1 when none is tracked.
     */
    private AtomicInteger loadingItemRow = new AtomicInteger(-1);

    UnitListAdapter(Callback<ItemModel> callback) {
        this.callback = callback;
        items = new ArrayList<>();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_UNIT) {
            ViewGroup itemView = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.basic_unit_row, parent, false);
            // The callback also serves as the row's click listener.
            return new ItemViewHolder<ItemModel>(itemView, callback);
        } else {
            ViewGroup loadingIndicatorView = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_unit_item, parent, false);
            return new LoadingViewHolder(loadingIndicatorView, this);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        if (holder instanceof LoadingViewHolder) {
            if (errorLoadingItems.get()) {
                ((LoadingViewHolder) holder).setErrorText(errorText);
            } else if (isLoadingItems.get()) {
                ((LoadingViewHolder) holder).setLoadingText(callback.getLoadingText());
            }
        } else {
            callback.onBindViewHolder(holder, items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // While loading or after an error, the status row adds one position after the items: 10
        // items plus a loading row count 11.
        return items.size() + (isLoadingItems.get() || errorLoadingItems.get() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the items is the status row.
        if (position >= items.size()) {
            return ITEM_TYPE_LOADING_INDICATOR;
        } else {
            return ITEM_TYPE_UNIT;
        }
    }

    public void appendItems(Collection<ItemModel> newItems) {
        int insertStart = items.size();
        this.items.addAll(newItems);
        // With 10 items and 5 appended, positions 10 to 14 are reported as inserted, which pushes
        // the status row down to 15.
        this.notifyItemRangeInserted(insertStart, newItems.size());
    }

    public void onLoadingItems() {
        // getAndSet makes repeated calls insert only one row, placed right after the current
        // items.
        if (!isLoadingItems.getAndSet(true)) {
            loadingItemRow.set(items.size());

            this.notifyItemInserted(loadingItemRow.get());
        }
    }

    public void onFinishedLoadingItems() {
        // The loading row has moved below the items appended meanwhile, so it is removed from
        // there: with the row at 10 and 20 items afterwards, row 20 goes.
        if (isLoadingItems.getAndSet(false)) {
            int row = loadingItemRow.getAndSet(-1);
            if (row >= 0) {
                this.notifyItemRemoved(items.size());
            }
        }
    }

    public void onErrorLoadingItems(int errorText) {
        // Only a running load can fail; calls made while not loading are ignored. Otherwise the
        // status row is marked as the error row and redrawn in place.
        if (isLoadingItems.getAndSet(false)) {
            this.errorText = errorText;
            this.errorLoadingItems.set(true);

            if (loadingItemRow.get() >= 0) {
                this.notifyItemChanged(loadingItemRow.get());
            }
        }
    }

    /**
     * Clears both flags and removes the status row before the callback starts a new load, which
     * inserts a fresh loading row.
     */
    public void onRetry() {
        this.loadingItemRow.set(-1);
        this.errorLoadingItems.set(false);
        this.isLoadingItems.set(false);
        this.notifyItemRemoved(items.size());

        callback.onRetry();
    }

    /**
     * Counts real items only, for empty checks and page-index arithmetic.
     */
    public int getItemCountExcludingLoadingView() {
        return items.size();
    }

    /**
     * Holds one row's views and its model; the binder must set item, since a tap reports it to the
     * listener.
     */
    public static class ItemViewHolder<Type> extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Type item;
        public final ImageView icon;
        public final TextView name;
        private final Listener<Type> listener;

        private boolean isSelectable = true;

        public ItemViewHolder(ViewGroup container, Listener<Type> listener) {
            super(container);

            this.icon = container.findViewById(R.id.icon);
            this.name = container.findViewById(R.id.name);
            this.listener = listener;

            // With a null listener the row gets no click handler, so onClick never runs with a
            // null listener.
            if (listener != null) {
                container.setOnClickListener(this);
            }
        }

        /**
         * Rows that cannot be picked get a non-clickable background and ignore taps, though clicks
         * still reach onClick.
         */
        public void setSelectable(boolean isSelectable) {
            this.isSelectable = isSelectable;
            if (isSelectable) {
                itemView.setBackgroundResource(R.drawable.list_item_ripple);
            } else {
                itemView.setBackgroundResource(R.drawable.list_item_non_clickable);
            }
        }

        @Override
        public void onClick(View v) {
            if (isSelectable) {
                listener.onItemSelected(item);
            }
        }

        public interface Listener<Type> {
            void onItemSelected(Type item);
        }
    }

    interface Callback<ItemModel> extends ItemViewHolder.Listener<ItemModel> {
        void onBindViewHolder(ItemViewHolder holder, ItemModel item);

        void onItemSelected(ItemModel selectedItem);

        void onRetry();

        int getLoadingText();
    }

    /**
     * Status row holder: the row as a whole is not clickable, only its retry button, which reaches
     * the adapter through a weak reference.
     */
    public static class LoadingViewHolder extends ItemViewHolder<Void> {

        private final TextView progressText;
        private final View errorLayout;
        private final View progressLayout;
        private final TextView errorText;
        private final WeakReference<UnitListAdapter> unitListAdapterRef;

        LoadingViewHolder(ViewGroup itemView, UnitListAdapter unitListAdapter) {
            super(itemView, null);

            this.progressText = itemView.findViewById(R.id.progressText);
            this.errorLayout = itemView.findViewById(R.id.errorLayout);
            this.progressLayout = itemView.findViewById(R.id.progressIndicatorLayout);
            this.errorText = itemView.findViewById(R.id.errorText);

            this.unitListAdapterRef = new WeakReference<>(unitListAdapter);

            itemView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UnitListAdapter listAdapter = unitListAdapterRef.get();
                    if (listAdapter != null) {
                        listAdapter.onRetry();
                    }
                }
            });
        }

        /**
         * Shows the progress layout and hides the error layout; setErrorText does the reverse.
         */
        void setLoadingText(int info) {
            this.progressText.setText(info);

            this.progressLayout.setVisibility(View.VISIBLE);
            this.errorLayout.setVisibility(View.GONE);
        }

        public void setErrorText(int errorText) {
            this.errorText.setText(errorText);

            this.progressLayout.setVisibility(View.GONE);
            this.errorLayout.setVisibility(View.VISIBLE);
        }
    }
}
