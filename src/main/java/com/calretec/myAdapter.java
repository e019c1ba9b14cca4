/*
 * Adapts a list of string maps to a RecyclerView. Each row is inflated from list_item, whose root
 * view must be a TextView, and shows its entry's "name".
 */
package com.calretec;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows each entry's "name" in a row of its own.
 */
public class myAdapter extends RecyclerView.Adapter<myAdapter.Holder> {

    Context context;
    /**
     * Held by reference, so changes the caller makes to its list show up once the adapter is
     * notified.
     */
    ArrayList<HashMap<String, String>> list;

    public myAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView).setText(list.get(position).get("name"));
    }

    @Override
    public int getItemCount() {
        // One row per entry, in list order.
        return list.size();
    }

    /**
     * Adds nothing of its own; the row's text view is reached through itemView.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
