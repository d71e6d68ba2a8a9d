// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseQuickAdapter (com.chad.library.adapter.base), which no
// Maven registry serves for the support library: a single-layout RecyclerView adapter with a data list and
// a load-more footer row that asks for the next page when it comes into view.
package com.chad.library.adapter.base;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int LOAD_MORE_VIEW = 0x00000222;

    protected Context mContext;

    private final int mLayoutResId;
    private List<T> mData;

    private RequestLoadMoreListener mLoadMoreListener;
    private RecyclerView mRecyclerView;
    private boolean mLoadMoreEnable;
    //已经请求下一页，还没有结果
    private boolean mLoading;
    //没有更多数据
    private boolean mLoadEnd;
    //没有更多数据时不显示底部
    private boolean mLoadEndGone;
    private TextView mFooterView;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        boolean before = hasFooter();
        mLoadMoreListener = listener;
        mLoadMoreEnable = true;
        mRecyclerView = recyclerView;
        // Also called after a layout whose visible rows changed, so a short page that leaves the
        // footer on screen asks for the next one; a drag at the end retries after a failed page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                loadMoreIfFooterShown();
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                loadMoreIfFooterShown();
            }
        });
        footerChanged(before);
    }

    public void setEnableLoadMore(boolean enable) {
        boolean before = hasFooter();
        mLoadMoreEnable = enable;
        footerChanged(before);
    }

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mLoading = false;
        mLoadEnd = false;
        mLoadEndGone = false;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        int oldSize = mData.size();
        mData.addAll(newData);
        if (oldSize == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(oldSize, newData.size());
        }
    }

    /**
     * 没有更多数据了
     *
     * @param gone true removes the footer, false keeps it showing "no more data"
     */
    public void loadMoreEnd(boolean gone) {
        boolean before = hasFooter();
        mLoading = false;
        mLoadEnd = true;
        mLoadEndGone = gone;
        footerChanged(before);
    }

    /**
     * 这一页加载完了（或失败了），可以再加载下一页
     */
    public void loadMoreComplete() {
        boolean before = hasFooter();
        mLoading = false;
        mLoadEnd = false;
        footerChanged(before);
    }

    public List<T> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return hasFooter() && position == mData.size() ? LOAD_MORE_VIEW : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view;
        if (viewType == LOAD_MORE_VIEW) {
            TextView footer = new TextView(mContext);
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
            footer.setPadding(padding, padding, padding, padding);
            footer.setGravity(Gravity.CENTER);
            footer.setTextColor(Color.GRAY);
            view = footer;
        } else {
            view = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
        }
        // The app's adapters all use BaseViewHolder itself as K.
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (getItemViewType(position) == LOAD_MORE_VIEW) {
            mFooterView = (TextView) holder.itemView;
            autoLoadMore();
            updateFooter();
        } else {
            convert(holder, mData.get(position));
        }
    }

    private boolean hasFooter() {
        return mLoadMoreListener != null && mLoadMoreEnable && !mData.isEmpty() && !(mLoadEnd && mLoadEndGone);
    }

    private void footerChanged(boolean before) {
        boolean after = hasFooter();
        if (before && !after) {
            notifyItemRemoved(mData.size());
        } else if (!before && after) {
            notifyItemInserted(mData.size());
        } else if (after) {
            updateFooter();
        }
    }

    private void updateFooter() {
        if (mFooterView != null) {
            mFooterView.setText(mLoadEnd ? "没有更多数据了" : mLoading ? "正在加载…" : "上拉加载更多");
        }
    }

    private void loadMoreIfFooterShown() {
        if (!hasFooter() || mLoading || mLoadEnd) {
            return;
        }
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            // Laid out inside the list's bounds (a footer just pushed out by new rows may still be attached)
            if (mRecyclerView.getChildAdapterPosition(child) == mData.size()
                    && child.getBottom() > 0 && child.getTop() < mRecyclerView.getHeight()
                    && child.getRight() > 0 && child.getLeft() < mRecyclerView.getWidth()) {
                autoLoadMore();
                return;
            }
        }
    }

    private void autoLoadMore() {
        if (!hasFooter() || mLoading || mLoadEnd) {
            return;
        }
        mLoading = true;
        updateFooter();
        // Posted: this runs while the list is binding or laying out, where the listener's
        // adapter changes are not allowed.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mLoading && hasFooter()) {
                    mLoadMoreListener.onLoadMoreRequested();
                } else {
                    mLoading = false;
                }
            }
        });
    }
}
