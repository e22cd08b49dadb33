/*
 * Builds its layout in code as a vertical stack of a title, a container holding one EditText per
 * value, and an add button. The list type, hint and enabled state sit in fields that addRow reads
 * each time it creates a line, so doInitComponent must run before lines are added for them to get
 * the right hint and input type. setInitialValues replaces all lines, and getValues reads them
 * back trimmed. The tag is the Bundle key that doPostSavedInstance and doLoadSavedInstance share,
 * so two components saving into one Bundle need distinct tags.
 */
package com.zalrato.common.views;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrato.parents.R;

import java.util.ArrayList;

/**
 * An editable list of texts (e-mails, phones, allergies): one field a line and a button that adds
 * a line. A line left empty is no value. Its state is kept in a Bundle under its tag.
 */
public class DEListInputDataComponent extends LinearLayout {

    /**
     * Chooses the keyboard in addRow and the check in isDataValid; TEXT lines are never checked.
     */
    public enum ListInputType { TEXT, PHONE, EMAIL }

    private final DETextView titleView;
    private final LinearLayout rows;
    private final Button addButton;
    /**
     * Key for the saved-instance Bundle; empty until doInitComponent sets it.
     */
    private String tag = "";
    private String hint = "";
    private ListInputType type = ListInputType.TEXT;
    /**
     * Applied to each line addRow creates, so lines added later follow the state set by
     * setChildEnabled or the read-only init.
     */
    private boolean childEnabled = true;

    public DEListInputDataComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new DETextView(context);
        addView(titleView);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
        addButton = new Button(context);
        // Each tap appends an empty line and moves the focus to it.
        addButton.setOnClickListener(v -> addRow("").requestFocus());
        addView(addButton);
    }

    /**
     * Sets up an editable list; hint and type only affect lines created after this call, while
     * lines already present keep their settings.
     */
    public void doInitComponent(String tag, String title, String addButtonText, String hint, ListInputType type) {
        this.tag = tag;
        this.hint = hint;
        this.type = type;
        titleView.setText(title);
        addButton.setText(addButtonText);
    }

    /** A list that is only shown. */
    public void doInitComponent(String tag, String title) {
        // Hint and type keep their previous values; the add button is hidden and only lines added
        // from now on are disabled, while lines already present keep their enabled state.
        this.tag = tag;
        titleView.setText(title);
        addButton.setVisibility(GONE);
        childEnabled = false;
    }

    public void hideTitle() {
        titleView.setVisibility(GONE);
    }

    /**
     * Creates one line with the current hint, input type and enabled state, appends it after the
     * existing lines and returns it so the caller can focus it.
     */
    private EditText addRow(String value) {
        EditText edit = new DEEditText(getContext());
        edit.setHint(hint);
        // TEXT keeps the EditText's default input type.
        if (type == ListInputType.EMAIL)
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        else if (type == ListInputType.PHONE)
            edit.setInputType(InputType.TYPE_CLASS_PHONE);
        edit.setText(value);
        edit.setEnabled(childEnabled);
        rows.addView(edit);
        return edit;
    }

    /** The lines that are not empty. */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            String value = ((EditText) rows.getChildAt(i)).getText().toString().trim();
            if (!value.isEmpty())
                values.add(value);
        }
        return values;
    }

    public void setInitialValues(ArrayList<String> values) {
        // Old lines are dropped first; an empty list leaves no lines at all, only the add button.
        rows.removeAllViews();
        for (String value : values)
            addRow(value);
    }

    /**
     * Updates the existing lines, the add button and the state that later lines will take.
     */
    public void setChildEnabled(boolean enabled) {
        childEnabled = enabled;
        for (int i = 0; i < rows.getChildCount(); i++)
            rows.getChildAt(i).setEnabled(enabled);
        addButton.setEnabled(enabled);
    }

    /** E-mails and phones must be well formed; each wrong line shows its error. */
    public boolean isDataValid() {
        boolean valid = true;
        for (int i = 0; i < rows.getChildCount(); i++) {
            EditText edit = (EditText) rows.getChildAt(i);
            String value = edit.getText().toString().trim();
            // Empty lines are skipped, as getValues drops them too.
            if (value.isEmpty() || type == ListInputType.TEXT)
                continue;
            // The loop does not stop at the first error, so every wrong line gets its own error
            // message.
            if (type == ListInputType.EMAIL && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                edit.setError(getContext().getString(R.string.msg_err_email_invalid));
                valid = false;
            } else if (type == ListInputType.PHONE && !Patterns.PHONE.matcher(value).matches()) {
                edit.setError(getContext().getString(R.string.msg_err_phone_invalid));
                valid = false;
            }
        }
        return valid;
    }

    public void doPostSavedInstance(Bundle outState) {
        // Stores only the trimmed non-empty values, so empty lines are gone after a restore.
        outState.putStringArrayList(tag, getValues());
    }

    public void doLoadSavedInstance(Bundle savedInstanceState) {
        // Without the key, the current lines are left as they are.
        if (savedInstanceState.containsKey(tag))
            setInitialValues(savedInstanceState.getStringArrayList(tag));
    }
}
