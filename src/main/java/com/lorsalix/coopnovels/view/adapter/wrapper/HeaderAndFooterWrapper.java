/*
 * Wraps a RecyclerView adapter and puts header views before its rows. A position below the header
 * count is a header, and any other position maps to an inner position by subtracting that count.
 * Each header has its own view type, and onCreateViewHolder uses that type to find the view again;
 * all other types go to the inner adapter. An observer on the inner adapter passes its change
 * notices on, shifted by the header count, so the list stays in step with the data.
 */
package com.lorsalix.coopnovels.view.adapter.wrapper;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;

/**
 * Shows header views above the rows of the wrapped adapter. A wrapped BaseRycAdapter is told
 * about the wrapper, so its click positions stay data indices and it notifies through the
 * wrapper.
 */
public class HeaderAndFooterWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Header view types; far from the inner adapters' own types (1000..1002, 100)
    private static final int BASE_ITEM_TYPE_HEADER = 100000;

    /**
     * Keys are view types 100000, 100001, ... in the order headers were added, so keyAt(position)
     * gives the type of the header at that position.
     */
    private SparseArray<View> headerViews = new SparseArray<>();
    private RecyclerView.Adapter innerAdapter;

    public HeaderAndFooterWrapper(RecyclerView.Adapter adapter) {
        innerAdapter = adapter;
        if (adapter instanceof BaseRycAdapter) {
            ((BaseRycAdapter) adapter).setHeaderAndFooterWrapper(this);
        }
        // Changes announced on the inner adapter itself are passed on, shifted past the headers.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(getHeadersCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(getHeadersCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(getHeadersCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public void addHeaderView(View view) {
        // The key is the current size plus the base, so the first header gets 100000 and the
        // second 100001.
        headerViews.put(headerViews.size() + BASE_ITEM_TYPE_HEADER, view);
    }

    public int getHeadersCount() {
        return headerViews.size();
    }

    private boolean isHeaderViewPos(int position) {
        return position < getHeadersCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderViewPos(position)) {
            return headerViews.keyAt(position);
        }
        // With 2 headers, position 5 asks the inner adapter about its item 3.
        return innerAdapter.getItemViewType(position - getHeadersCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View header = headerViews.get(viewType);
        if (header != null) {
            // The holder wraps the header view itself; headers are never bound, because
            // onBindViewHolder returns early for them.
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderViewPos(position)) {
            return;
        }
        innerAdapter.onBindViewHolder(holder, position - getHeadersCount());
    }

    @Override
    public int getItemCount() {
        return getHeadersCount() + innerAdapter.getItemCount();
    }
}
