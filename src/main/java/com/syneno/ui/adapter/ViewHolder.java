/*
 * Wraps one inflated row and looks up its child views by id on demand. createViewHolder builds a
 * row from a layout resource in the parent's context.
 */
package com.syneno.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A row inflated from a layout, with lookups of its views by id. */
public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
        super(itemView);
    }

    public static ViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId) {
        // attachToRoot is false: the parent only supplies the layout params, because RecyclerView
        // adds the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    /**
     * The caller's expected type drives the cast. Each call searches the row again, because
     * nothing is cached.
     */
    public <T extends View> T getView(int viewId) {
        return itemView.findViewById(viewId);
    }

    public void setText(int viewId, CharSequence text) {
        // The id must name a TextView inside this row.
        TextView view = getView(viewId);
        view.setText(text);
    }
}
