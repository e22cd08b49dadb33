/*
 * Backs a list of actions, each a text label with an icon, shown in the order they were added.
 * clearActions empties the list and addAction appends to it, and each of them refreshes the list
 * at once.
 */
package com.zalrato.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrato.parents.R;

import java.util.ArrayList;

/** The actions of a choice dialog, each a label with an icon, in the order they were added. */
public class DEActionsAdapter extends BaseAdapter {

    /**
     * labels and icons are parallel lists: index i of each belongs to the same action, and only
     * addAction and clearActions change them, so their sizes stay equal.
     */
    private final ArrayList<String> labels = new ArrayList<>();
    private final ArrayList<Integer> icons = new ArrayList<>();

    public void clearActions() {
        labels.clear();
        icons.clear();
        notifyDataSetChanged();
    }

    public void addAction(String label, int drawableRes) {
        labels.add(label);
        icons.add(drawableRes);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when actions are cleared and added again.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is, and only its text and icon are replaced.
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_action, parent, false);
        // The cast needs the root of row_action to be a TextView.
        TextView label = (TextView) view;
        label.setText(labels.get(position));
        // The icon goes on the start side: left in left-to-right layouts, right in right-to-left
        // ones.
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(icons.get(position), 0, 0, 0);
        return view;
    }
}
