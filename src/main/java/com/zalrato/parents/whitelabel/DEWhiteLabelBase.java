/*
 * Holds the behaviour that labels share. getTimeline builds the timeline intent that the
 * getFilteredTimeline overloads and the default label's menu both use, while the documents intent
 * and custom popups get fixed answers. DEWhiteLabelDefault pairs this class with
 * DEWhiteLabelInterface, and these methods satisfy that interface.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;

import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DEDocumentsView;
import com.zalrato.parents.views.DETimelineView;

/** What every label shares: the native menu, the timeline and documents screens, no popups of its own. */
public abstract class DEWhiteLabelBase {

    public String getTheme() {
        return "";
    }

    /** The timeline with only the post types given, comma-separated; "" shows them all. */
    protected Intent getTimeline(Activity act, DEMenuUpdates mup, String postTypes) {
        Intent intent = new Intent(act, DETimelineView.class);
        intent.putExtra("enable.publish", mup.isEnablePublishTimeline());
        // With no types, the "filter.posts" extra is left out entirely rather than sent empty.
        if (!postTypes.isEmpty())
            intent.putExtra("filter.posts", postTypes);
        return intent;
    }

    public Intent getFilteredTimeline(Activity act, DEMenuUpdates mup, int filter) {
        return getTimeline(act, mup, String.valueOf(filter));
    }

    public Intent getFilteredTimeline(Activity act, DEMenuUpdates mup, int[] filters) {
        StringBuilder postTypes = new StringBuilder();
        // Commas go only between values: {3, 5, 8} becomes "3,5,8", and an empty array gives "",
        // which drops the filter.
        for (int filter : filters)
            postTypes.append(postTypes.length() > 0 ? "," : "").append(filter);
        return getTimeline(act, mup, postTypes.toString());
    }

    public Intent getFilteredTimeline(Activity act, DEMenuUpdates mup, int filter, String mode) {
        // putExtra returns the same intent, so the mode is added to the single-filter intent.
        return getFilteredTimeline(act, mup, filter).putExtra("filter.mode", mode);
    }

    public Intent getDocumentsIntent(Activity act) {
        return new Intent(act, DEDocumentsView.class);
    }

    public boolean showCustomPopups(Activity act, DEMenuUpdates mup) {
        return false;
    }
}
