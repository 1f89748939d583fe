package com.calrito.viualcora.listeners;

import android.widget.AbsListView;

/**
 * Calls loadMore once each time the list has grown and its end comes into view. An empty list
 * never loads: the screen loads its first page itself.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold; //rows left below the visible ones at which to load more
    private int currentPage = 0;
    private int previousTotalItemCount = 0;

    public InfiniteScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public abstract void loadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > previousTotalItemCount
                && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            previousTotalItemCount = totalItemCount;
            currentPage++;
            loadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
