// Stand-in for the BRVAH 2.x library (com.chad.library.adapter.base): the adapter members this app calls.
package com.chad.library.adapter.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One item layout bound through convert(), item clicks, and a load-more footer row that asks the
 * listener for more once it is bound while idle.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int TYPE_FOOTER = 0x10000555;
    private static final int IDLE = 0, LOADING = 1, FAIL = 2, END = 3;

    protected Context mContext;
    private final int layoutResId;
    private List<T> mData;
    private OnItemClickListener onItemClickListener;
    private RequestLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled;
    private int loadState = IDLE;
    // data size when more was last requested; a complete without new rows asks no more
    private int sizeAtRequest = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        loadState = IDLE;
        sizeAtRequest = -1;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        mData.addAll(newData);
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * The recyclerView argument is ignored in this stub, whereas BRVAH 2.x uses it to bind the
     * adapter to that RecyclerView when none is bound yet.
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        loadMoreListener = listener;
        loadMoreEnabled = true;
        loadState = IDLE;
        notifyDataSetChanged();
    }

    /** Turns load-more off when the list, as laid out now, does not scroll; a later setOnLoadMoreListener turns it on again. */
    public void disableLoadMoreIfNotFullPage(RecyclerView recyclerView) {
        if (!recyclerView.canScrollVertically(1) && !recyclerView.canScrollVertically(-1)) {
            loadMoreEnabled = false;
            notifyDataSetChanged();
        }
    }

    /**
     * BRVAH 2.x always rebinds the footer here. This stub rebinds it only when the data size
     * differs from sizeAtRequest, so a complete that added no rows asks the listener for nothing
     * more until the footer is bound again some other way.
     */
    public void loadMoreComplete() {
        loadState = IDLE;
        if (mData.size() != sizeAtRequest) notifyFooter();
    }

    public void loadMoreEnd() {
        loadState = END;
        notifyFooter();
    }

    public void loadMoreFail() {
        loadState = FAIL;
        notifyFooter();
    }

    private boolean hasFooter() {
        return loadMoreEnabled && loadMoreListener != null && !mData.isEmpty();
    }

    private void notifyFooter() {
        if (hasFooter()) notifyItemChanged(mData.size());
    }

    @Override
    public int getItemCount() {
        return mData.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == mData.size() ? TYPE_FOOTER : 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mContext == null) mContext = parent.getContext();
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            footer.setGravity(Gravity.CENTER);
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(pad, pad, pad, pad);
            footer.setOnClickListener(v -> {
                if (loadState == FAIL) {
                    loadState = IDLE;
                    notifyFooter();
                }
            });
            return (K) new BaseViewHolder(footer);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        final K holder = (K) new BaseViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(this, v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (holder.getItemViewType() != TYPE_FOOTER) {
            convert(holder, mData.get(position));
            return;
        }
        ((TextView) holder.itemView).setText(loadState == END ? "没有更多了"
                : loadState == FAIL ? "加载失败，点击重试" : "正在加载…");
        if (loadState == IDLE) {
            loadState = LOADING;
            sizeAtRequest = mData.size();
            // asked after the layout pass, so the listener may change the adapter
            handler.post(() -> {
                if (loadMoreListener != null) loadMoreListener.onLoadMoreRequested();
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }
}
