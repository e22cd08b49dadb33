/*
 * Holds the chosen times in values and builds every row from that list. setValues, adding,
 * removing and setEnabled all rebuild the rows completely. The enabled state decides whether the
 * add button and the per-row remove buttons exist, and enableTimeLimits decides between a fixed
 * list and a time picker when adding.
 */
package com.zalrato.parents.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.common.util.DETime;
import com.zalrato.parents.R;

import java.util.ArrayList;

/**
 * The times of the day a medicine is given: one row per time, removable, and a button to add
 * one. When enableTimeLimits is on, only the school's availableTimes may be chosen; otherwise
 * any time, with a time picker.
 */
public class DETimeListComponent extends LinearLayout {

    /**
     * Public fields, read when the add button is pressed, so they can be set at any time before
     * that.
     */
    public boolean enableTimeLimits;
    public ArrayList<DETime> availableTimes = new ArrayList<>();

    /**
     * The owned list that the rows mirror; setValues copies the given elements into it.
     */
    private final ArrayList<DETime> values = new ArrayList<>();
    private final LinearLayout rows;
    private final Button addButton;

    public DETimeListComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
        addButton = new Button(context);
        addButton.setOnClickListener(v -> doAddTime());
        addView(addButton);
    }

    public void setAddButtonText(int stringRes) {
        addButton.setText(stringRes);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        addButton.setVisibility(enabled ? VISIBLE : GONE);
        doUpdateRows();
    }

    /**
     * Returns the live list, not a copy; changes made through it appear only after the next
     * rebuild.
     */
    public ArrayList<DETime> getValues() {
        return values;
    }

    public void setValues(ArrayList<DETime> times) {
        values.clear();
        values.addAll(times);
        doUpdateRows();
    }

    private void doAddTime() {
        if (enableTimeLimits) {
            // The labels follow availableTimes' order, so the dialog's index "which" maps straight
            // back to the chosen DETime.
            String[] labels = new String[availableTimes.size()];
            for (int i = 0; i < labels.length; i++)
                labels[i] = availableTimes.get(i).toString();
            new AlertDialog.Builder(getContext())
                    .setTitle(addButton.getText())
                    .setItems(labels, (dialog, which) -> doAdd(availableTimes.get(which)))
                    .show();
        } else {
            // The picker opens at 8:00 in 24-hour mode.
            new TimePickerDialog(getContext(), (picker, hour, minute) -> doAdd(new DETime(hour, minute)), 8, 0, true).show();
        }
    }

    private void doAdd(DETime time) {
        // Times are appended in the order added, without sorting or duplicate checks.
        values.add(time);
        doUpdateRows();
    }

    private void doUpdateRows() {
        rows.removeAllViews();
        for (final DETime time : values) {
            LinearLayout row = new LinearLayout(getContext());
            TextView text = new TextView(getContext());
            text.setText(time.toString());
            // Width 0 with weight 1 lets the text fill the row and pushes the remove button to the
            // end.
            row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (isEnabled()) {
                Button remove = new Button(getContext());
                remove.setText(R.string.action_time_remove);
                remove.setOnClickListener(v -> {
                    // Removes the first entry equal to this time, then redraws.
                    values.remove(time);
                    doUpdateRows();
                });
                row.addView(remove);
            }
            rows.addView(row);
        }
    }
}
