/*
 * Shows the pickers as editable rows, with each row's listeners writing straight into its
 * DEPicker, and sizes the ListView to the total height of its rows. setInitialValues must come
 * first to hand over the ListView, because without it neither the sizing nor the error marking in
 * isDataValid runs. Tapping attach records currentPicker before opening the chooser, and
 * setCurrentImage later stores the result on that picker. doPostSavedInstance and
 * doLoadSavedInstance keep the list and the current picker as a JSON string and an index, so they
 * survive the Activity being recreated.
 */
package com.zalrato.common.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrato.common.models.DEPicker;
import com.zalrato.parents.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The student's pickers, one row each: name, kinship and the attached document. A row's attach
 * button opens the file chooser for request code 3; the Activity hands the chosen file back with
 * setCurrentImage. The ListView sits in a scrolling form, so it is made as tall as its rows.
 */
public class DEPickersAdapter extends BaseAdapter {

    /**
     * The Activity must match this code in onActivityResult and then pass the file description to
     * setCurrentImage.
     */
    public static final int REQUEST_PICKER_FILE = 3;
    private static final String KEY_PICKERS = "key.pickers";
    private static final String KEY_CURRENT = "key.pickers.current";

    private ArrayList<DEPicker> pickers = new ArrayList<>();
    /**
     * The picker whose attach button was tapped last. It stays set after setCurrentImage and is
     * saved by its index in pickers.
     */
    private DEPicker currentPicker;
    /**
     * The flag reaches a row's name, kinship and attach views only when getView builds that row,
     * and every change calls notifyDataSetChanged.
     */
    private boolean enabled;
    /**
     * Stays null until setInitialValues.
     */
    private ListView listView;

    public void addPicker(DEPicker picker) {
        pickers.add(picker);
        notifyDataSetChanged();
    }

    /** Attaches the chosen file to the picker whose button asked for it. */
    public void setCurrentImage(JSONObject fileInfo) {
        // When no attach tap is recorded, the file is dropped, but the rows are still refreshed.
        if (currentPicker != null)
            currentPicker.setImageUpload(fileInfo);
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void setInitialValues(ArrayList<DEPicker> values, ListView listView) {
        this.listView = listView;
        // Copies the list, so adding to or removing from values later does not change the rows;
        // the DEPicker objects themselves are shared.
        pickers = new ArrayList<>(values);
        notifyDataSetChanged();
    }

    public ArrayList<DEPicker> getValues() {
        // The live list: edits typed into the rows are already in these pickers.
        return pickers;
    }

    /** Every picker needs a name; the rows without one show the error. */
    public boolean isDataValid() {
        boolean valid = true;
        // Checks every picker, not only the rows on screen. With names "Ana" and "  ", the second
        // trims to empty, so the result is false.
        for (DEPicker picker : pickers)
            if (picker.getName().trim().isEmpty())
                valid = false;
        // Marks the error only on the row views that exist, and finds each row's picker through
        // the tag set in getView.
        for (int i = 0; listView != null && i < listView.getChildCount(); i++) {
            EditText name = listView.getChildAt(i).findViewById(R.id.pickerName);
            if (((DEPicker) listView.getChildAt(i).getTag()).getName().trim().isEmpty())
                name.setError(name.getContext().getString(R.string.msg_err_name_empty));
        }
        return valid;
    }

    public void doPostSavedInstance(Bundle outState) throws Exception {
        JSONArray array = new JSONArray();
        // DEPicker.save leaves out the pending upload object, and load rebuilds it from fileUri.
        for (DEPicker picker : pickers)
            array.put(picker.save());
        outState.putString(KEY_PICKERS, array.toString());
        // indexOf compares by equals, and with no current picker it stores -1.
        outState.putInt(KEY_CURRENT, pickers.indexOf(currentPicker));
    }

    public void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        // When nothing was saved, the current list and current picker are kept.
        if (!savedInstanceState.containsKey(KEY_PICKERS))
            return;
        JSONArray array = new JSONArray(savedInstanceState.getString(KEY_PICKERS));
        pickers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            DEPicker picker = new DEPicker();
            picker.load(array.getJSONObject(i));
            pickers.add(picker);
        }
        int current = savedInstanceState.getInt(KEY_CURRENT, -1);
        // -1 restores no current picker.
        currentPicker = current >= 0 ? pickers.get(current) : null;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The base call runs first so the ListView rebuilds its rows, and then the height is set.
        super.notifyDataSetChanged();
        if (listView == null)
            return;
        int height = 0;
        for (int i = 0; i < pickers.size(); i++) {
            // Each row is built anew only to be measured: its width is at most the ListView's
            // width and its height is left free.
            View row = getView(i, null, listView);
            row.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            // Adds one divider per row. Three rows of 120 px with a 2 px divider give 3 × 122 =
            // 366 px.
            height += row.getMeasuredHeight() + listView.getDividerHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With no pickers the height becomes 0.
        params.height = height;
        listView.setLayoutParams(params);
    }

    @Override
    public int getCount() {
        return pickers.size();
    }

    @Override
    public Object getItem(int position) {
        return pickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a fresh row each time: its listeners write into this row's picker only
        final DEPicker picker = pickers.get(position);
        // The parent's context must be an Activity, because the attach button calls
        // startActivityForResult on it.
        final Activity activity = (Activity) parent.getContext();
        View row = LayoutInflater.from(activity).inflate(R.layout.row_picker, parent, false);
        // isDataValid reads this tag to find which picker a row shows.
        row.setTag(picker);

        EditText name = row.findViewById(R.id.pickerName);
        name.setText(picker.getName());
        name.setEnabled(enabled);
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke writes the whole current text into the picker.
                picker.setName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Spinner kinship = row.findViewById(R.id.pickerKinship);
        // With no kinship types the Spinner is empty, so the listener never sets a kinship.
        ArrayAdapter<String> kinships = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, picker.getKinshipTypes());
        kinships.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kinship.setAdapter(kinships);
        // An empty or unknown kinshipName gives indexOf -1, so the first entry is selected; the
        // listener writes that entry back when the Spinner reports the selection.
        kinship.setSelection(Math.max(0, picker.getKinshipTypes().indexOf(picker.getKinshipName())));
        kinship.setEnabled(enabled);
        kinship.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                picker.setKinshipName(picker.getKinshipTypes().get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ((TextView) row.findViewById(R.id.pickerFile)).setText(picker.getImageUpload().optString("originalFileName"));

        Button attach = row.findViewById(R.id.pickerAttach);
        attach.setEnabled(enabled);
        attach.setOnClickListener(v -> {
            // Recorded before the chooser opens, because its result reaches the Activity later and
            // not this row.
            currentPicker = picker;
            // Accepts any MIME type, but only content that can be opened as a stream.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(Intent.createChooser(pick, activity.getString(R.string.picker_attach)), REQUEST_PICKER_FILE);
        });
        return row;
    }
}
