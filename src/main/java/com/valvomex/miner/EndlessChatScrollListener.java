package com.valvomex.miner;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener for a chat list that shows the newest message at the bottom. When the user
 * gets near the top it asks for the next older page, and it tells whether the last row is in view
 * so the "scroll to bottom" button can be shown or hidden.
 */
public abstract class EndlessChatScrollListener extends RecyclerView.OnScrollListener {

    /**
     * How many rows above the first visible one may remain before older messages are requested.
     */
    private static final int VISIBLE_THRESHOLD = 3;

    private LinearLayoutManager layoutManager;
    private boolean loading;
    private boolean atBottom = true;
    private int currentPage;

    public EndlessChatScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int itemCount = layoutManager.getItemCount();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        // One request at a time; setLoading(false) allows the next one once the page is shown.
        if (!loading && itemCount > 0 && firstVisible != RecyclerView.NO_POSITION
                && firstVisible <= VISIBLE_THRESHOLD) {
            loading = true;
            onLoadMore(++currentPage, recyclerView);
        }

        atBottom = lastVisible == RecyclerView.NO_POSITION || lastVisible >= itemCount - 1;
        if (atBottom == isFabShown()) {
            showButton(!atBottom);
        }
    }

    /**
     * True when the last row was in view at the latest scroll or layout.
     */
    public boolean isAtBottom() {
        return atBottom;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Called when older messages should be loaded. page counts the requests, starting at 1.
     */
    public abstract void onLoadMore(int page, RecyclerView view);

    public abstract void showButton(boolean needToShow);

    public abstract boolean isFabShown();
}
