/*
 * Holds the row data in mData and passes RecyclerView's create and bind calls straight to the two
 * abstract methods. A subclass supplies the views and the binding, and the row count comes from
 * the list. setItems swaps in a whole new list and redraws every row.
 */
package com.syneno.ui.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** A RecyclerView adapter over a list that it keeps as given (not a copy); subclasses make and bind the rows. */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty, so getItemCount works before setItems is ever called.
     */
    protected List<T> mData = new ArrayList<>();

    public void setItems(List<T> items) {
        // A null list becomes an empty one, so getItemCount reads zero rather than null. Only the
        // coarse whole-list notification is sent, so every visible row is rebound.
        mData = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItemViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
