package com.brinetec.myappointments.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing of the given dp after each row, below it in a vertical list and beside it in a
 * horizontal one.
 */
public class ItemDecoration extends RecyclerView.ItemDecoration {

    private int orientation;
    private int space;

    public ItemDecoration(Context context, int orientation, int spaceDp) {
        this.orientation = orientation;
        this.space = Math.round(spaceDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL)
            outRect.set(0, 0, 0, space);
        else
            outRect.set(0, 0, space, 0);
    }
}
