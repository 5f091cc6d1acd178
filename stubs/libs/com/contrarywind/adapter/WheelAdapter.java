// Stand-in for contrarywind WheelView's adapter (not served): the members the app's wheel adapters implement.
package com.contrarywind.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}
