/*
 * Robolectric tests for the channel list screen, run with a GatewayRule built from
 * "messages.json". The open helper builds the Intent with send flags, a student-login flag and an
 * optional "openChannelByName". One test taps a listed channel and reads the conversation Intent,
 * which carries the contact as JSON and copies the send and login flags. The others pass a channel
 * name and expect that conversation to start with no tap. In the third test a student login gets
 * "enable.send" false on the conversation even though true was passed in, with
 * "notification.send.student" false.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DENotificationContactListViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("messages.json");

    /** Opens the list with the extras DEEmbedUI5Bridge puts for the "notifications" tile. */
    private DENotificationContactListView open(boolean isStudentLogin, String channelName) {
        // "notification.send.student" is always false here, and the student test depends on that
        // value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DENotificationContactListView.class)
                .putExtra("isStudentLogin", isStudentLogin).putExtra("enable.send", true)
                .putExtra("enable.send.audio", true).putExtra("notification.send.student", false);
        // A null name leaves the extra out, so the screen opens as if it had never been given one.
        if (channelName != null)
            intent.putExtra("openChannelByName", channelName);
        // setup() runs the full lifecycle up to visible, so the screen's first load starts before
        // the helper returns.
        return Robolectric.buildActivity(DENotificationContactListView.class, intent).setup().get();
    }

    @Test
    public void listsTheChannelsAndOpensTheTappedOne() throws Exception {
        DENotificationContactListView view = open(false, null);
        ListView list = view.findViewById(R.id.listViewContacts);
        // The wait needs both the two rows and exactly two recorded gateway calls, so no request
        // is still pending when the rows are read.
        waitUntil(() -> list.getChildCount() == 2 && gateway.stub.calls().size() == 2);
        assertEquals("Coordenação", ((TextView) list.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Ana Souza", ((TextView) list.getChildAt(0).findViewById(R.id.textViewSubTitle)).getText().toString());
        // The unread count is shown as text, here "2".
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.textViewUnread)).getText().toString());
        // the channel's picture is cached for the conversation's title bar
        waitUntil(() -> new java.io.File(view.getCacheDir(), "images/notificationContact7.jpg").exists());

        // performItemClick with position 0 and id 0 calls the list's item-click listener as a real
        // tap would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent conversation = shadowOf(view).getNextStartedActivity();
        assertEquals(DENotificationMessageListView.class.getName(), conversation.getComponent().getClassName());
        // DESTINATION_CONTACT_ID_TAG holds the whole contact as a JSON string, not only its id, so
        // the id is parsed back out of it.
        JSONObject contact = new JSONObject(conversation.getStringExtra(DENotificationMessageListView.DESTINATION_CONTACT_ID_TAG));
        assertEquals(7, contact.getLong("idContact"));
        assertTrue(conversation.getBooleanExtra("enable.send", false));
        assertTrue(conversation.getBooleanExtra("enable.send.audio", false));
        // The default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(conversation.getBooleanExtra("isStudentLogin", true));
    }

    @Test
    public void openChannelByNameOpensThatChannelAtOnce() throws Exception {
        DENotificationContactListView view = open(false, "Documentação");
        // peekNextStartedActivity leaves the Intent queued, so the getNextStartedActivity below
        // returns the same one.
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent conversation = shadowOf(view).getNextStartedActivity();
        // The channel named "Documentação" has idContact 9 in the stub data.
        assertEquals(9, new JSONObject(conversation.getStringExtra(DENotificationMessageListView.DESTINATION_CONTACT_ID_TAG)).getLong("idContact"));
    }

    @Test
    public void aStudentSendsOnlyWhenStudentsMaySend() {
        // A student login with "notification.send.student" false.
        DENotificationContactListView view = open(true, "Coordenação");
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent conversation = shadowOf(view).getNextStartedActivity();
        // The default is true, so the extra must be present and false for this to pass.
        assertFalse(conversation.getBooleanExtra("enable.send", true));
        assertTrue(conversation.getBooleanExtra("isStudentLogin", false));
    }
}
