/*
 * Grid layout manager that reports it cannot scroll vertically, so the RecyclerView using it never
 * scrolls vertically itself.
 */
package com.velreria.marhabarewards;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

class NoScrollGridLayoutManager extends GridLayoutManager {

    public NoScrollGridLayoutManager(Context context,int count) {
        super(context,count);
    }


    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
