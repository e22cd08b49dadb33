/*
 * Shows the message channels and opens a conversation for the one chosen.
 * DENotificationContactListLoader runs on every onResume unless a run is still in progress, and
 * its result replaces the adapter's contacts. The first successful load also consumes
 * openChannelByName, opening the matching channel once. Image downloads report to the same
 * callback; their images are saved to the cache and the adapter is redrawn. The send permission
 * for a conversation is computed from three intent flags each time a channel opens.
 */
package com.zalrato.parents.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DENotificationContactListAdapter;
import com.zalrato.parents.controlers.DENotificationContactListLoader;
import com.zalrato.parents.models.DENotificationContact;

/**
 * The message channels. Each time it shows, it loads them again (unread counts change); a tap
 * opens the conversation. With "openChannelByName", the channel of that name opens at once.
 * A student login may send only when "notification.send.student" allows it.
 */
public class DENotificationContactListView extends AppCompatActivity implements DEServiceCaller.ServiceCallback, AdapterView.OnItemClickListener {

    private DENotificationContactListAdapter contactAdapter;
    private DENotificationContactListLoader contactLoader;
    private View progress;
    private boolean isStudentLogin;
    private boolean enableSend;
    private boolean enableSendAudio;
    private boolean sendStudent;
    /**
     * Name of the channel to open after a load; it is set to null once consumed, so later loads
     * open nothing.
     */
    private String openChannelByName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sits inside the try as well, so a failure there is also reported and
        // shown.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_notification_contact_list);
            // DEFileManager gets this activity as its context before the adapter and the loader
            // are created.
            DEFileManager.setContext(this);

            // A missing extra reads as false for each of these flags.
            isStudentLogin = getIntent().getBooleanExtra("isStudentLogin", false);
            enableSend = getIntent().getBooleanExtra("enable.send", false);
            enableSendAudio = getIntent().getBooleanExtra("enable.send.audio", false);
            sendStudent = getIntent().getBooleanExtra("notification.send.student", false);
            // the named channel opens once, not on every return to the list
            openChannelByName = savedInstanceState == null ? getIntent().getStringExtra("openChannelByName") : null;

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.title_notification_contacts);
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            progress = findViewById(R.id.contactsProgress);
            // The adapter is given the student-login flag.
            contactAdapter = new DENotificationContactListAdapter(this, isStudentLogin);
            ListView listView = findViewById(R.id.listViewContacts);
            listView.setAdapter(contactAdapter);
            listView.setOnItemClickListener(this);
            // Created but not started here; the first load begins in onResume, which always
            // follows onCreate.
            contactLoader = new DENotificationContactListLoader(this);
        } catch (final Exception ex) {
            new DEBug(getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Skips starting a second load while one is still running, for example when the screen
            // resumes during a load.
            if (!contactLoader.isExecuting())
                contactLoader.doExecute();
        } catch (final Exception ex) {
            new DEBug(getClass().getSimpleName(), "onResume", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The clicked position is used directly as the adapter index and cast to a contact.
            openChannel((DENotificationContact) contactAdapter.getItem(position));
        } catch (final Exception ex) {
            new DEBug(getClass().getSimpleName(), "onItemClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    private void openChannel(DENotificationContact contact) throws Exception {
        Intent intent = new Intent(this, DENotificationMessageListView.class);
        // The contact travels as the JSON string produced by save().
        intent.putExtra(DENotificationMessageListView.DESTINATION_CONTACT_ID_TAG, contact.save().toString());
        // Sending needs enable.send, and a student login also needs notification.send.student; for
        // example enable.send true, student login and sendStudent false gives false, while for any
        // other login enable.send alone decides.
        intent.putExtra("enable.send", enableSend && (!isStudentLogin || sendStudent));
        intent.putExtra("enable.send.audio", enableSendAudio);
        intent.putExtra("isStudentLogin", isStudentLogin);
        startActivity(intent);
    }

    @Override
    public void onServiceStart(DEServiceCaller serviceCaller) {
        // Only the contact loader shows the spinner; image downloads reporting here do not.
        if (serviceCaller instanceof DENotificationContactListLoader)
            progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceCancel(DEServiceCaller serviceCaller) {
        if (!(serviceCaller instanceof DENotificationContactListLoader))
            return;
        progress.setVisibility(View.GONE);
        // The first listener runs the contact loader again; the second closes the screen.
        DEWindowHelper.showDialogTimeout(this,
                (dialog, which) -> contactLoader.doExecute(),
                (dialog, which) -> finish());
    }

    @Override
    public void onServiceFinish(DEServiceCaller serviceCaller) {
        try {
            if (serviceCaller instanceof DENotificationContactListLoader) {
                progress.setVisibility(View.GONE);
                // On a failed load the alert closes the screen when dismissed, and the adapter
                // keeps its previous contacts.
                if (!contactLoader.getServiceResponse().isResponseOk()) {
                    DEWindowHelper.showDialogAlert(this, contactLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                            (DialogInterface dialog, int which) -> finish());
                    return;
                }
                contactAdapter.setContacts(contactLoader.getContacts().getContactList());
                // The name must match exactly (String.equals, so case counts) and only the first
                // match opens; the name is cleared even when nothing matched.
                if (openChannelByName != null) {
                    for (DENotificationContact contact : contactLoader.getContacts().getContactList()) {
                        if (contact.getName().equals(openChannelByName)) {
                            openChannel(contact);
                            break;
                        }
                    }
                    openChannelByName = null;
                }
            } else if (serviceCaller instanceof DEServiceCallerURLImageGet) {
                // channel pictures go to the cache, where the conversation finds them too
                ((DEServiceCallerURLImageGet) serviceCaller).getImage().saveImageCache(this);
                // Redrawn so rows can pick up the picture now in the cache.
                contactAdapter.notifyDataSetChanged();
            }
        } catch (final Exception ex) {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }
}
