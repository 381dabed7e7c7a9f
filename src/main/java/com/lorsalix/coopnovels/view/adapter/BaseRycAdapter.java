/*
 * Base RecyclerView adapter that keeps its rows in its own list of beans and builds view holders
 * by reflection from the subclass's generic type arguments. Subclasses supply a layout per view
 * type through getLayoutResId. onCreateViewHolder records the parent's context in cxt, which
 * getVHolder and subclass binding code then use. When a HeaderAndFooterWrapper is attached, data
 * changes are announced on the wrapper with positions shifted by its header count. Click callbacks
 * subtract that count, so listeners receive indexes into datas.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.coopnovels.bean.BaseBean;
import com.lorsalix.coopnovels.view.adapter.wrapper.HeaderAndFooterWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseRycAdapter<VH extends RecyclerView.ViewHolder, T extends BaseBean>
        extends RecyclerView.Adapter<VH> {

    /**
     * An adapter-owned list: setDatas and addDatas copy the caller's elements into it rather than
     * keeping the caller's list.
     */
    List<T> datas = new ArrayList<>();
    /**
     * Reassigned on every onCreateViewHolder and null until the first holder is created, so
     * binding code may only use it after that.
     */
    Context cxt;

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);

        void onItemLongClick(View itemView, int position);
    }

    OnItemClickListener mOnItemClickListener;
    protected HeaderAndFooterWrapper headerAndFooterWrapper;
    /**
     * When false, onBindViewHolder attaches nothing to itemView and the subclass handles clicks
     * itself; cleared through cancelAutoAddItemListener.
     */
    private boolean autoAddItemClick = true;

    public void setHeaderAndFooterWrapper(HeaderAndFooterWrapper headerAndFooterWrapper) {
        this.headerAndFooterWrapper = headerAndFooterWrapper;
    }

    public void setDatas(List<T> datas) {
        this.datas.clear();
        this.datas.addAll(datas);
        if (headerAndFooterWrapper != null) {
            headerAndFooterWrapper.notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * The old count is read before appending, so the inserted range starts at the previous end.
     * With 5 rows and 2 headers, adding 3 notifies the wrapper of 3 items starting at position 7.
     */
    public void addDatas(List<T> datas) {
        int itemCount = getItemCount();
        this.datas.addAll(datas);
        if (headerAndFooterWrapper != null) {
            headerAndFooterWrapper.notifyItemRangeInserted(headerAndFooterWrapper.getHeadersCount() + itemCount, datas.size());
        } else {
            notifyItemRangeInserted(itemCount, datas.size());
        }
    }

    /**
     * position is a data index and must lie in 0..size, or ArrayList.addAll throws. The notified
     * range is moved past any headers.
     */
    public void addDatas(List<T> datas, int position) {
        this.datas.addAll(position, datas);
        if (headerAndFooterWrapper != null) {
            headerAndFooterWrapper.notifyItemRangeInserted(headerAndFooterWrapper.getHeadersCount() + position, datas.size());
        } else {
            notifyItemRangeInserted(position, datas.size());
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public List<T> getDatas() {
        return datas;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        cxt = parent.getContext();
        VH vh = getVHolder(viewType);
        return vh;
    }

    // Creates the holder of the subclass's first type argument by reflection
    private VH getVHolder(int viewType) {
        VH vh = null;
        try {
            View view = LayoutInflater.from(cxt).inflate(getLayoutResId(viewType), null);
            Class clz = this.getClass();
            // The cast only holds when the concrete class directly extends BaseRycAdapter with
            // explicit type arguments; otherwise the cast or the lookup below fails.
            ParameterizedType type = (ParameterizedType) clz.getGenericSuperclass();
            Type[] types = type.getActualTypeArguments();
            Class clazz = (Class) types[0];
            // The holder must be an inner class of the concrete adapter with a (View) constructor,
            // whose reflective signature takes the enclosing adapter first.
            Constructor constructor = clazz.getDeclaredConstructor(this.getClass(), View.class);
            vh = (VH) constructor.newInstance(this, view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vh;
    }

    public abstract int getLayoutResId(int viewType);

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        // Listeners are attached again on every bind, and only when an item listener was already
        // set. Positions are read with getLayoutPosition at click time. For example, with one
        // header a click at layout position 3 reports data index 2.
        if (mOnItemClickListener != null) {
            if (autoAddItemClick) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (headerAndFooterWrapper == null)
                            mOnItemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                        else mOnItemClickListener.onItemClick(holder.itemView, holder
                                .getLayoutPosition() - headerAndFooterWrapper.getHeadersCount());
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (headerAndFooterWrapper == null)
                            mOnItemClickListener.onItemLongClick(holder.itemView, holder
                                    .getLayoutPosition());
                        else mOnItemClickListener.onItemLongClick(holder.itemView, holder
                                .getLayoutPosition() - headerAndFooterWrapper.getHeadersCount());
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }
        }
    }

    void cancelAutoAddItemListener() {
        this.autoAddItemClick = false;
    }

    /**
     * Takes a data index. With 2 headers, position 4 refreshes wrapper position 6.
     */
    public void notifyItemChangedWithWrapper(int position) {
        if (headerAndFooterWrapper != null) {
            headerAndFooterWrapper.notifyItemChanged(headerAndFooterWrapper.getHeadersCount() + position);
        } else notifyItemChanged(position);
    }
}
