package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;

import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DEDocumentsView;

/** What every label shares: the native menu, the timeline and documents screens, no popups of its own. */
public abstract class DEWhiteLabelBase {

    public String getTheme() {
        return "";
    }

    public Intent getFilteredTimeline(Activity act, DEMenuUpdates mup, int filter) {
        return null;
    }

    public Intent getFilteredTimeline(Activity act, DEMenuUpdates mup, int[] filters) {
        return null;
    }

    public Intent getFilteredTimeline(Activity act, DEMenuUpdates mup, int filter, String mode) {
        return null;
    }

    public Intent getDocumentsIntent(Activity act) {
        return new Intent(act, DEDocumentsView.class);
    }

    public boolean showCustomPopups(Activity act, DEMenuUpdates mup) {
        return false;
    }
}
