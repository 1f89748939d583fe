package com.calrito.viualcora.listeners;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class InfiniteScrollListenerTest {

    @Test
    public void loadsOnceEachTimeTheListHasGrownAndItsEndIsShown() {
        final List<String> loads = new ArrayList<>();
        InfiniteScrollListener listener = new InfiniteScrollListener(0) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                loads.add(page + ":" + totalItemsCount);
            }
        };
        listener.onScroll(null, 0, 0, 0);   // empty list: the screen loads its first page itself
        listener.onScroll(null, 0, 6, 10);  // end not shown yet
        listener.onScroll(null, 4, 6, 10);  // end shown
        listener.onScroll(null, 4, 6, 10);  // same count again
        listener.onScroll(null, 14, 6, 20); // grown and end shown
        assertEquals("[1:10, 2:20]", loads.toString());
    }
}
