// Stand-in for BaseRecyclerViewAdapterHelper 2.x's listener.OnItemClickListener (com.chad.library.adapter.base),
// which no Maven registry serves for the support library: a RecyclerView touch listener that turns a single
// tap into a row click, or into a child click when it lands on a view registered with addOnClickListener.
package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {
    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;

    public abstract void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position);

    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (gestureDetector == null || recyclerView != rv) {
            recyclerView = rv;
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    dispatchTap(event.getX(), event.getY());
                    return false;
                }
            });
        }
        gestureDetector.onTouchEvent(e);
        // Only watches: scrolling and the rows' own touch handling go on as usual.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void dispatchTap(float x, float y) {
        View child = recyclerView.findChildViewUnder(x, y);
        if (child == null || !(recyclerView.getAdapter() instanceof BaseQuickAdapter)) {
            return;
        }
        BaseQuickAdapter adapter = (BaseQuickAdapter) recyclerView.getAdapter();
        int position = recyclerView.getChildAdapterPosition(child);
        // NO_POSITION (-1) or the load-more footer after the data rows
        if (position < 0 || position >= adapter.getData().size()) {
            return;
        }
        BaseViewHolder holder = (BaseViewHolder) recyclerView.getChildViewHolder(child);
        for (int viewId : holder.getChildClickViewIds()) {
            View view = child.findViewById(viewId);
            if (view != null && view.isShown() && isInside(view, x, y)) {
                onItemChildClick(adapter, view, position);
                return;
            }
        }
        onSimpleItemClick(adapter, child, position);
    }

    /**
     * Whether (x, y), in the RecyclerView's coordinates, falls on the view (a descendant of a row).
     */
    private boolean isInside(View view, float x, float y) {
        float left = 0;
        float top = 0;
        View current = view;
        while (current != recyclerView) {
            View parent = (View) current.getParent();
            left += current.getLeft() + current.getTranslationX() - parent.getScrollX();
            top += current.getTop() + current.getTranslationY() - parent.getScrollY();
            current = parent;
        }
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }
}
