package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.models.DEMenuUpdates;

/** The label of this build. */
public class DEWhiteLabelDefault extends DEWhiteLabelBase implements DEWhiteLabelInterface {

    public String getDefaultSchoolName() {
        return "Escola Geração";
    }

    public double getMainMenuCenterImageSizePercentage(Activity act) {
        return 0.45;
    }

    public double getMainMenuTopLeftImageSizePercentage(Activity act) {
        return 0.25;
    }

    public double getMainMenuTopRightImageSizePercentage(Activity act) {
        return 0.25;
    }

    public double getMainMenuBottomLeftImageSizePercentage(Activity act) {
        return 0.25;
    }

    public double getMainMenuBottomRightImageSizePercentage(Activity act) {
        return 0.25;
    }

    public void setupMainMenu(Activity act, DEMenuUpdates mup) {
    }

    public void setupShortcutMenu(Activity act, DEMenuUpdates mup) {
    }

    public void handleMainMenuNotificationUpdate(Activity act, DEMenuUpdates mup) {
    }

    public Intent handleMainMenuClick(Activity act, int id, DEMenuUpdates mup) {
        return null;
    }

    /** Shows the count on a tile's badge; 0 hides it. */
    protected void setNotificationUpdate(DETextView badge, int count) {
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        badge.setText(String.valueOf(count));
    }
}
