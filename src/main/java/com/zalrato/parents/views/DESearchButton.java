/*
 * Inflates its own layout into itself and sends the user's actions to an optional SearchListener.
 * The keyboard's search action and the go button both go through doSearch, which hides the
 * keyboard before reporting the text. Cancel clears the field, hides the keyboard and then reports
 * the cancel. Without a listener, these actions only change the text and the keyboard.
 */
package com.zalrato.parents.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrato.parents.R;

/** A search bar: a text field, a search button and a cancel button. */
public class DESearchButton extends LinearLayout {

    public interface SearchListener {
        void onCancelSearch();
        void onSearch(String searchText);
    }

    private final EditText searchText;
    private SearchListener searchListener;

    public DESearchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_search_button, this, true);
        searchText = findViewById(R.id.search_text);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Other actions return false so the system handles them; returning true consumes the
            // search action.
            if (actionId != EditorInfo.IME_ACTION_SEARCH)
                return false;
            doSearch();
            return true;
        });
        findViewById(R.id.search_go).setOnClickListener(v -> doSearch());
        findViewById(R.id.search_cancel).setOnClickListener(v -> {
            // Cleared before the listener runs, so onCancelSearch sees an empty field.
            searchText.setText("");
            hideKeyboard();
            if (searchListener != null)
                searchListener.onCancelSearch();
        });
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /** Focuses the field and opens the keyboard. */
    public void activateSearch() {
        searchText.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void doSearch() {
        hideKeyboard();
        if (searchListener != null)
            searchListener.onSearch(searchText.getText().toString());
    }

    private void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }
}
