/*
 * The contract the main menu uses to ask a school's label about its theme, tile sizes, tile and
 * shortcut setup, badges, and the intents behind tiles, timeline filters and documents.
 * DEWhiteLabelDefault implements it, taking the theme, filtered timelines, documents intent and
 * popups from DEWhiteLabelBase.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;

import com.zalrato.parents.models.DEMenuUpdates;

/** What a school's label decides: theme, main-menu tiles and shortcuts, and the screens they open. */
public interface DEWhiteLabelInterface {

    String getTheme();

    String getDefaultSchoolName();

    double getMainMenuCenterImageSizePercentage(Activity act);

    double getMainMenuTopLeftImageSizePercentage(Activity act);

    double getMainMenuTopRightImageSizePercentage(Activity act);

    double getMainMenuBottomLeftImageSizePercentage(Activity act);

    double getMainMenuBottomRightImageSizePercentage(Activity act);

    void setupMainMenu(Activity act, DEMenuUpdates mup);

    void setupShortcutMenu(Activity act, DEMenuUpdates mup);

    void handleMainMenuNotificationUpdate(Activity act, DEMenuUpdates mup);

    /**
     * May return null for an id the label does not handle, as the default label does.
     */
    Intent handleMainMenuClick(Activity act, int id, DEMenuUpdates mup);

    Intent getFilteredTimeline(Activity act, DEMenuUpdates mup, int filter);

    Intent getFilteredTimeline(Activity act, DEMenuUpdates mup, int[] filters);

    Intent getFilteredTimeline(Activity act, DEMenuUpdates mup, int filter, String mode);

    Intent getDocumentsIntent(Activity act);

    boolean showCustomPopups(Activity act, DEMenuUpdates mup);
}
