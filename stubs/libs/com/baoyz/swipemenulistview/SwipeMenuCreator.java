// Stand-in for baoyz SwipeMenuListView (not served).
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
