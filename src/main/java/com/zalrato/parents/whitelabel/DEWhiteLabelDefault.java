/*
 * Fills and drives the five-tile main menu from the menu state in DEMenuUpdates. setupMainMenu
 * sets each tile's title and image, handleMainMenuNotificationUpdate sets the badge counts, and
 * handleMainMenuClick maps a tile id to the intent to start. setupShortcutMenu reads the click
 * listeners already attached to the custom shortcuts, so those listeners must be set before it
 * runs. Timeline and documents intents come from DEWhiteLabelBase.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DENotificationContactListView;

/**
 * The label of this build. Tiles: the timeline in the center (with the school's image when
 * stored), messages top left, calendar top right, report card bottom left, documents bottom right.
 */
public class DEWhiteLabelDefault extends DEWhiteLabelBase implements DEWhiteLabelInterface {

    public String getDefaultSchoolName() {
        return "Escola Geração";
    }

    /**
     * The center image takes 0.45 against 0.25 for each corner; the activity argument is not
     * consulted here.
     */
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
        setTile(act, R.id.titleCenter, R.string.menu_timeline, R.id.imageCenter, R.drawable.ic_main_timeline);
        // This runs after the center tile got its default icon, so a stored school image replaces
        // that icon; in the reverse order the icon would overwrite the picture.
        if (DESchoolImageHelper.imageFileExists())
            ((ImageView) act.findViewById(R.id.imageCenter)).setImageBitmap(BitmapFactory.decodeFile(DESchoolImageHelper.getImageFile().getPath()));
        setTile(act, R.id.titleTopLeft, R.string.menu_messages, R.id.imageTopLeft, R.drawable.ic_main_messages);
        setTile(act, R.id.titleTopRight, R.string.menu_calendar, R.id.imageTopRight, R.drawable.ic_main_calendar);
        setTile(act, R.id.titleBottomLeft, R.string.title_report_card, R.id.imageBottomLeft, R.drawable.ic_main_report_card);
        setTile(act, R.id.titleBottomRight, R.string.documents, R.id.imageBottomRight, R.drawable.ic_main_documents);
    }

    /**
     * The casts require the title view to be a DETextView and the image view an ImageView, or a
     * ClassCastException follows.
     */
    private static void setTile(Activity act, int titleId, int title, int imageId, int image) {
        ((DETextView) act.findViewById(titleId)).setText(title);
        ((ImageView) act.findViewById(imageId)).setImageResource(image);
    }

    /** Shortcuts a label may hide; a custom shortcut shows only when the label gave it an action. */
    public void setupShortcutMenu(Activity act, DEMenuUpdates mup) {
        // These six are set visible on every call, so a label that hides any of them has to do so
        // after this method.
        int[] shown = {R.id.shortcut_texts, R.id.shortcut_text_separator, R.id.shortcut_financial,
                R.id.shortcut_financial_separator, R.id.documents, R.id.documents_separator};
        for (int id : shown)
            act.findViewById(id).setVisibility(View.VISIBLE);
        act.findViewById(R.id.shortcut_arriving).setVisibility(mup.isArrivingAtSchoolEnabled() ? View.VISIBLE : View.GONE);
        int[] custom = {R.id.customShortcut1, R.id.customShortcut2, R.id.customShortcut3, R.id.customShortcut4};
        for (int id : custom) {
            View shortcut = act.findViewById(id);
            // A custom shortcut counts as configured only if a click listener was attached before
            // this call; otherwise it is set to GONE and takes no space.
            shortcut.setVisibility(shortcut.hasOnClickListeners() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The top-right calendar tile gets no badge here.
     */
    public void handleMainMenuNotificationUpdate(Activity act, DEMenuUpdates mup) {
        setNotificationUpdate((DETextView) act.findViewById(R.id.notificationCenter), mup.getTimelineCount());
        setNotificationUpdate((DETextView) act.findViewById(R.id.notificationTopLeft), mup.getNotificationCount());
        setNotificationUpdate((DETextView) act.findViewById(R.id.notificationBottomLeft), mup.getReportCardCount());
        setNotificationUpdate((DETextView) act.findViewById(R.id.notificationBottomRight), mup.getDocumentCount());
    }

    /**
     * Ids other than the five tiles fall through to null, which callers have to handle.
     */
    public Intent handleMainMenuClick(Activity act, int id, DEMenuUpdates mup) {
        switch (id) {
            case R.id.menuCenter:
                // The empty type list sends no filter, so the timeline shows every post type.
                return getTimeline(act, mup, "");
            case R.id.menuTopLeft:
                Intent messages = new Intent(act, DENotificationContactListView.class);
                messages.putExtra("isStudentLogin", mup.isStudentLogin());
                messages.putExtra("enable.send", mup.isEnableSendNotification());
                messages.putExtra("enable.send.audio", mup.isEnableSendAudio());
                messages.putExtra("notification.send.student", mup.isEnableNotificationSendStudent());
                return messages;
            case R.id.menuTopRight:
                return new Intent(act, DECalendarViewNew.class);
            case R.id.menuBottomLeft:
                return new Intent(act, DEEmbedUI5.class).putExtra("initialView", "reportCard");
            case R.id.menuBottomRight:
                return getDocumentsIntent(act);
        }
        return null;
    }

    /** Shows the count on a tile's badge; 0 hides it. */
    protected void setNotificationUpdate(DETextView badge, int count) {
        // Counts of zero or below hide the badge. The text is still updated, so a count of 3 shows
        // "3", and a later 0 leaves "0" behind a hidden badge.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        badge.setText(String.valueOf(count));
    }
}
