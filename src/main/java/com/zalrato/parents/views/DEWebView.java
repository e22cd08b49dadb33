/*
 * Hosts a single web page in an activity. onCreate builds the toolbar and the WebView from the
 * launching intent's extras, and the toolbar's up arrow closes the activity through
 * onSupportNavigateUp.
 */
package com.zalrato.parents.views;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;

/** Shows the page of the extra "urlToOpen", titled with the extra "urlTitle". */
public class DEWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.view_web);
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(getIntent().getStringExtra("urlTitle"));
            setSupportActionBar(toolbar);
            // setSupportActionBar has just installed the toolbar, so the action bar exists here;
            // the up arrow it enables is answered by onSupportNavigateUp.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            WebView webView = findViewById(R.id.web_view);
            // A plain WebViewClient makes links load inside this WebView instead of being handed
            // to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(getIntent().getStringExtra("urlToOpen"));
        } catch (Exception e) {
            // Any exception, from inflating the layout to starting the load, is caught and passed
            // to DEBug and DEWindowHelper rather than ending the activity.
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up press as handled once finish has closed this screen.
        finish();
        return true;
    }
}
