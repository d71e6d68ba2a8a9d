/*
 * Adds pixel gaps around each item of a vertical list. sideSpace always goes on the left and
 * right, and space goes above or below depending on includeEdge.
 */
package com.lenovo.expressbrother.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 纵向列表的间距（px）
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    // (includeEdge: 首项上方/末项下方也留 space, space: 相邻两项之间的距离, sideSpace: 每项左右两侧的距离)
    private final boolean includeEdge;
    private final int space;
    private final int sideSpace;

    public SpaceItemDecoration(boolean includeEdge, int space, int sideSpace) {
        this.includeEdge = includeEdge;
        this.space = space;
        this.sideSpace = sideSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = sideSpace;
        outRect.right = sideSpace;
        // With edges, the first item gets space above it and every item gets space below it, so n
        // items have n + 1 gaps. Three items with space 10 take 40 px of vertical gap.
        if (includeEdge) {
            if (position == 0) {
                outRect.top = space;
            }
            outRect.bottom = space;
        } else if (position > 0) {
            outRect.top = space;
        }
    }
}
