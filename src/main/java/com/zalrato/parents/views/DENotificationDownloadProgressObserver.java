/*
 * Feeds one message's download percentage into the original-file-name text of that message's row
 * and ignores upload progress. The row is looked up through message.getView() on every update, so
 * a message without a view drops the update.
 */
package com.zalrato.parents.views;

import android.view.View;

import com.zalrato.common.services.DEConnectionProgressObserver;
import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DENotificationMessage;

/** Shows the percent of a message's download on its row; the text goes away when done. */
public class DENotificationDownloadProgressObserver implements DEConnectionProgressObserver {

    private final DENotificationMessage message;

    public DENotificationDownloadProgressObserver(DENotificationMessage message) {
        this.message = message;
    }

    @Override
    public void onDownloadProgress(final int percentage) {
        final View view = message.getView();
        if (view == null)
            return;
        final DETextView text = view.findViewById(R.id.textOriginalFileName);
        // view.post runs the text change on the UI thread, so progress may be reported from any
        // thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                text.setText(percentage + "%");
                // For example 42 shows "42%", while 100 or more hides the text.
                text.setVisibility(percentage < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onUploadProgress(final int percentage) {
        ;//ignore
    }
}
