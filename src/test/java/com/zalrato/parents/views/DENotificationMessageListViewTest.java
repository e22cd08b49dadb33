/*
 * Robolectric tests for the conversation screen, run with a GatewayRule built from
 * "messages.json". The open helper fills the shared fields controller, view, list and adapter, so
 * the other helpers work only after it has run. row and message find a message by its id through
 * the adapter's keyed message list. chooseAction taps a bubble and picks an item in the dialog
 * that appears, and pick passes a file Uri back as the camera button's result. The tests cover
 * showing each message kind, a server error, text and reply sending, image, video and file uploads
 * and their failures, holding the microphone, search, paging, push handling, the action dialog and
 * jumping to a quoted message.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.notificationDisplay.notificationDisplay;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.util.DEAudioRecorder;
import com.zalrato.common.views.DEAudioPlayer;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DENotificationMessageListAdapter;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.models.DENotificationMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class DENotificationMessageListViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("messages.json");

    /**
     * Set by open and kept so a test can drive later lifecycle steps, as the push test does with
     * pause().
     */
    private ActivityController<DENotificationMessageListView> controller;
    private DENotificationMessageListView view;
    private ListView list;
    private DENotificationMessageListAdapter adapter;
    /**
     * Read by the media info provider each time a player asks, so setting it in the middle of a
     * test changes the duration of every later clip.
     */
    private int mediaDuration = 1500;

    @Before
    public void sounds() {
        // Runs before each test and gives every media source this duration with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDuration, 0));
    }

    /** Opens the conversation the way the channel list does, once its first page is read. */
    private void open(int idContact) {
        // The contact JSON is built inline with the id spliced in, matching the JSON the channel
        // list passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DENotificationMessageListView.class)
                .putExtra(DENotificationMessageListView.DESTINATION_CONTACT_ID_TAG, "{\"idContact\": " + idContact + ", \"name\": \"Coordenação\", \"studentName\": \"Ana Souza\"}")
                .putExtra("enable.send", true).putExtra("enable.send.audio", true).putExtra("isStudentLogin", false);
        // The steps are called one by one instead of setup() so the controller stays in hand for a
        // later pause().
        controller = Robolectric.buildActivity(DENotificationMessageListView.class, intent).create().start().visible().resume();
        view = controller.get();
        list = view.findViewById(R.id.listViewNotification);
        adapter = (DENotificationMessageListAdapter) list.getAdapter();
        // Only contact 7 gets this wait. Other ids, such as 666 in the error test, do their own
        // waiting.
        if (idContact == 7)
            waitUntil(() -> gateway.stub.calls("notificationService", "setMessagesRead").size() == 1 && !progressShowing());
    }

    private boolean progressShowing() {
        try {
            // Reads the private "progressDialog" field by reflection, so renaming that field
            // breaks every test that waits on it.
            Field field = DENotificationMessageListView.class.getDeclaredField("progressDialog");
            field.setAccessible(true);
            return ((android.app.Dialog) field.get(view)).isShowing();
        } catch (Exception e) {
            // Any reflection failure becomes an unchecked exception, so the test fails instead of
            // reading "not showing".
            throw new IllegalStateException(e);
        }
    }

    private View row(long idMessage) {
        // The id's index in the keyed message list is used as the adapter position, so the test
        // relies on the adapter following that list's order.
        int index = adapter.getNotificationMessages().getMessageList().indexOfKey(idMessage);
        // A null convertView makes the adapter build and bind a new row on every call. Calling
        // this for its side effect alone, as with row(102), starts that row's image load.
        return adapter.getView(index, null, list);
    }

    private DENotificationMessage message(long idMessage) {
        // The tests treat a null result as "not yet in the list" and wait on it.
        return adapter.getNotificationMessages().getMessageList().get(idMessage);
    }

    private GatewayStub.Call lastCall(String method) {
        java.util.List<GatewayStub.Call> calls = gateway.stub.calls("notificationService", method);
        // Throws IndexOutOfBoundsException when the method was never called, instead of returning
        // null.
        return calls.get(calls.size() - 1);
    }

    /** Taps a message and picks an action of its dialog. */
    private void chooseAction(long idMessage, int action) {
        row(idMessage).findViewById(R.id.message_bubble).performClick();
        // Going by these tests, item 0 starts a reply and item 1 opens the attachment or closes
        // the dialog for plain text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private Uri pickedFile(String name) throws Exception {
        File file = new File(view.getCacheDir(), name);
        // Copies from the "stubs/files" folder, relative to the working directory, into the app's
        // cache dir so the screen reads it through a file Uri.
        Files.copy(new File("stubs/files", name).toPath(), file.toPath());
        return Uri.fromFile(file);
    }

    private void pick(Uri uri) {
        view.findViewById(R.id.buttonCamera).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivityForResult().intent;
        // Replying RESULT_OK with the Uri as data to the Intent the camera button started stands
        // in for the user picking that file.
        shadowOf(view).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void openingAConversationShowsEveryKindOfMessageAndConfirmsTheLastRead() {
        open(7);
        assertEquals("Coordenação", ((TextView) view.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Ana Souza", ((TextView) view.findViewById(R.id.textViewSubTitle)).getText().toString());
        // Messages 101 to 105, one of each kind checked below.
        assertEquals(5, adapter.getCount());
        // The read mark goes to the newest message loaded, 105.
        assertEquals(105L, lastCall("setMessagesRead").parameters.get("idNotification"));
        assertEquals(7L, lastCall("getMessages").parameters.get("idContact"));

        assertTrue(((TextView) row(101).findViewById(R.id.textViewMessage)).getText().toString().startsWith("Bom dia"));
        assertEquals("Coordenação", ((TextView) row(101).findViewById(R.id.textViewSender)).getText().toString());
        // Only binds the row, which starts the download of message 102's image.
        row(102);
        waitUntil(() -> message(102).getImage().existsImage());
        assertTrue(message(102).getImage().existsImage());
        assertEquals(View.VISIBLE, row(103).findViewById(R.id.imageViewMessage).getVisibility());
        assertEquals("boletim.pdf", ((TextView) row(104).findViewById(R.id.textOriginalFileName)).getText().toString());
        assertEquals(View.VISIBLE, row(105).findViewById(R.id.audioPlayer).getVisibility());
        // Message 104 answers a message from "Coordenação", so its quote block is shown with that
        // name.
        View reply = row(104).findViewById(R.id.answered_block);
        assertEquals(View.VISIBLE, reply.getVisibility());
        assertEquals("Coordenação", ((TextView) reply.findViewById(R.id.textViewAnsweredName)).getText().toString());
        assertEquals(View.GONE, row(103).findViewById(R.id.answered_block).getVisibility());
    }

    @Test
    public void anErrorOfTheServerIsShownAndClosesTheScreen() {
        open(666);
        // ProgressDialog is an AlertDialog too, so the wait skips it and holds out for the error
        // alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Canal indisponível", shadowOf(alert).getMessage().toString());
        // Confirming the error finishes the activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> view.isFinishing());
    }

    @Test
    public void sendingATextAndAReplyWithItsCancellablePreview() {
        open(7);
        TextView text = view.findViewById(R.id.editTextNotification);
        View send = view.findViewById(R.id.buttonNotificationNew);
        // The send button stays hidden while the text is empty, and typing swaps it in for the
        // camera button.
        assertEquals(View.GONE, send.getVisibility());
        text.setText("Obrigada!");
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.buttonCamera).getVisibility());
        send.performClick();
        // The server gives the sent text id 106.
        waitUntil(() -> message(106) != null);
        assertEquals("Obrigada!", lastCall("postMessage").parameters.get("message"));
        // 0 means the text answers no message.
        assertEquals(0L, lastCall("postMessage").parameters.get("idNotificationMessageAnswered"));
        assertEquals("", text.getText().toString());

        View preview = view.findViewById(R.id.answered_message);
        // Action 0 on message 101 opens the reply preview with the sender's name.
        chooseAction(101, 0);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals("Coordenação", ((TextView) preview.findViewById(R.id.textViewWhen_answering)).getText().toString());
        preview.findViewById(R.id.cancel_answer_message).performClick();
        assertEquals(View.GONE, preview.getVisibility());
        chooseAction(104, 0);
        // A file message shows as "Documento" in the reply preview, not by its file name.
        assertEquals("Documento", ((TextView) preview.findViewById(R.id.textViewMessage_answering)).getText().toString());
        text.setText("Recebido");
        send.performClick();
        waitUntil(() -> gateway.stub.calls("notificationService", "postMessage").size() == 2);
        // The second post carries the id of the message being answered, and the preview closes
        // after sending.
        assertEquals(104L, lastCall("postMessage").parameters.get("idNotificationMessageAnswered"));
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void aPickedImageShowsAtOnceThenCarriesTheServersId() throws Exception {
        open(7);
        pick(pickedFile("foto1.jpg"));
        // The picked image becomes the last adapter item at once, with its bitmap, before any
        // server reply.
        DENotificationMessage sent = (DENotificationMessage) adapter.getItem(adapter.getCount() - 1);
        assertEquals("image/jpeg", sent.getMimeType());
        assertTrue(sent.getImage().hasBitmap());
        // Checks identity, not equality: the same message object is later found under the server's
        // id 107, so the entry is updated in place rather than replaced.
        waitUntil(() -> message(107L) == sent);
        // The image goes inline as a non-empty "image" parameter of postImage, with no separate
        // upload step.
        assertFalse(((String) lastCall("postImage").parameters.get("image")).isEmpty());
        assertEquals(6, adapter.getCount());
    }

    @Test
    public void aPickedVideoOrFileIsUploadedThenPosted() throws Exception {
        open(7);
        // A video goes through an upload: the stub records the bytes under "upload/1", and
        // postFile then names "uploads/1" as "filePath" with the video's MIME type.
        pick(pickedFile("passeio.mp4"));
        waitUntil(() -> message(108L) != null);
        GatewayStub.Call post = lastCall("postFile");
        assertEquals("video/mp4", post.parameters.get("mimeType"));
        assertEquals(24, gateway.stub.uploaded("upload/1").length);
        assertEquals("uploads/1", post.parameters.get("filePath"));

        // A second file gets the next upload address, "upload/2", and its original file name is
        // sent with the post.
        pick(pickedFile("boletim.pdf"));
        waitUntil(() -> gateway.stub.calls("notificationService", "postFile").size() == 2);
        post = lastCall("postFile");
        assertEquals("application/pdf", post.parameters.get("mimeType"));
        assertEquals("boletim.pdf", post.parameters.get("originalFileName"));
        assertNotNull(gateway.stub.uploaded("upload/2"));
    }

    @Test
    public void aFailedUploadStepShowsItsErrorAndPostsNothing() throws Exception {
        open(7);
        pick(pickedFile("pagina.html"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // The server's refusal text is shown in an alert.
        assertEquals("Envio recusado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The pending row for the refused file stays under a local id, since no server id was
        // given, and its progress indicator is hidden after the error.
        assertEquals(View.GONE, row(9223372036854765807L).findViewById(R.id.progressMessage).getVisibility());

        // the upload address refuses the bytes
        ShadowAlertDialog.reset();
        File text = new File(view.getCacheDir(), "nota.txt");
        Files.write(text.toPath(), "nota".getBytes());
        pick(Uri.fromFile(text));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // The bytes were sent to the upload address "/nowhere/1", but no postFile followed.
        assertTrue(gateway.stub.calls().stream().anyMatch(c -> c.path.equals("/nowhere/1")));
        assertTrue(gateway.stub.calls("notificationService", "postFile").isEmpty());
        // After both failures, only one row remains beyond the five loaded.
        assertEquals(6, adapter.getCount());
    }

    private DEAudioRecorder holdRecordButton() throws Exception {
        // Reads the private "recorder" field by reflection.
        Field field = DENotificationMessageListView.class.getDeclaredField("recorder");
        field.setAccessible(true);
        DEAudioRecorder recorder = (DEAudioRecorder) field.get(view);
        // The earlier path is noted so the wait below knows a new recording has started, not a
        // finished one from before.
        String previous = recorder.getCurrentRecordingFilePath();
        touchRecordButton(MotionEvent.ACTION_DOWN, 10);
        // Waits for status 2 and a new file path after the press at y 10.
        waitUntil(() -> recorder.getRecordingStatus() == 2 && !recorder.getCurrentRecordingFilePath().equals(previous));
        // the shadow recorder writes nothing: the clip's bytes stand in for the microphone
        Files.write(new File(recorder.getCurrentRecordingFilePath()).toPath(), new byte[64]);
        return recorder;
    }

    private void touchRecordButton(int action, float y) {
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. The
        // coordinates are relative to the button, so a negative y lies above it.
        view.findViewById(R.id.buttonRecordAudio).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void holdingAndReleasingTheMicrophoneSendsTheClip() throws Exception {
        // Setting "acceptRecordAudio" lets a press start recording, while the permission test,
        // which leaves it unset, gets a permission request instead.
        DEUserPreferences.setBoolean(RuntimeEnvironment.getApplication(), "acceptRecordAudio", true);
        open(7);
        holdRecordButton();
        assertEquals(View.VISIBLE, view.findViewById(R.id.recordProgress).getVisibility());
        // Releasing inside the button, at y 10, stops recording, hides the progress and sends the
        // clip.
        touchRecordButton(MotionEvent.ACTION_UP, 10);
        assertEquals(View.GONE, view.findViewById(R.id.recordProgress).getVisibility());
        waitUntil(() -> message(108L) != null);
        assertEquals("audio/x-m4a", lastCall("postFile").parameters.get("mimeType"));
        // The uploaded length equals the 64 bytes written by holdRecordButton.
        assertEquals(64, gateway.stub.uploaded("upload/1").length);
    }

    @Test
    public void tappingTheMicrophoneWithoutPermissionAsksForItAndKeepsTheButtonsSize() {
        open(7);
        View button = view.findViewById(R.id.buttonRecordAudio);
        // The width is noted before the press so that a press which enlarged the button and was
        // never undone would fail the last check.
        int width = button.getLayoutParams().width;
        touchRecordButton(MotionEvent.ACTION_DOWN, 10);
        touchRecordButton(MotionEvent.ACTION_UP, 10);
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(width, button.getLayoutParams().width);
    }

    @Test
    public void aShortClipOrAReleaseAboveTheButtonIsCanceled() throws Exception {
        DEUserPreferences.setBoolean(RuntimeEnvironment.getApplication(), "acceptRecordAudio", true);
        open(7);
        holdRecordButton();
        // Releasing 40 pixels above the button cancels with a toast.
        touchRecordButton(MotionEvent.ACTION_UP, -40);
        assertEquals("Gravação cancelada.", ShadowToast.getTextOfLatestToast());
        // With a 500 ms duration, the second clip counts as too short. The 1500 ms default is long
        // enough to send.
        mediaDuration = 500;
        holdRecordButton();
        touchRecordButton(MotionEvent.ACTION_UP, 10);
        // Runs any pending main-looper work so a delayed toast or upload would show up in the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        // No upload URL was requested, and the adapter still holds only the five loaded messages.
        assertTrue(gateway.stub.calls("uploadService", "getUploadURLs").isEmpty());
        assertEquals(5, adapter.getCount());
    }

    @Test
    public void searchingMessagesThenCancellingTheSearch() {
        open(7);
        // The search menu item shows the search bar.
        shadowOf(view).clickMenuItem(R.id.menu_search);
        View search = view.findViewById(R.id.search_button);
        assertEquals(View.VISIBLE, search.getVisibility());
        ((TextView) search.findViewById(R.id.search_text)).setText("passeio");
        search.findViewById(R.id.search_go).performClick();
        waitUntil(() -> adapter.getCount() == 1);
        assertEquals("passeio", lastCall("getMessages").parameters.get("searchTerm"));
        // at the top of the result, the search's older page comes back empty
        waitUntil(() -> gateway.stub.calls("notificationService", "getMessages").size() == 3 && adapter.getCount() == 1);
        search.findViewById(R.id.search_cancel).performClick();
        assertEquals(View.GONE, search.getVisibility());
        // Cancelling reloads the conversation with an empty "searchTerm", and waits for at least
        // the five first messages.
        waitUntil(() -> adapter.getCount() >= 5 && !progressShowing());
        assertEquals("", lastCall("getMessages").parameters.get("searchTerm"));
        // paging starts afresh
        list.setSelection(0);
        waitUntil(() -> adapter.getCount() == 7);
    }

    @Test
    public void scrollingToTheTopLoadsOlderMessagesUntilNoneAreLeft() {
        open(7);
        list.setSelection(0);
        // The first scroll to the top loads two older messages, taking the count from 5 to 7.
        waitUntil(() -> adapter.getCount() == 7 && !progressShowing());
        list.setSelection(0);
        // A second scroll asks again, and the reply adds nothing, so the count stays at 7 after
        // three getMessages calls.
        waitUntil(() -> gateway.stub.calls("notificationService", "getMessages").size() == 3 && adapter.getCount() == 7);
        list.setSelection(0);
        // A third scroll, followed by flushing the main looper, must not send another request.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(90L, message(90).getIdMessage().longValue());
        long older = gateway.stub.calls("notificationService", "getMessages").stream()
                .filter(c -> !c.parameters.get("messagesBefore").equals(0L)).count();
        // Only two calls had a non-zero "messagesBefore", which proves the third scroll asked for
        // nothing.
        assertEquals(2, older);
    }

    @Test
    public void aPushLoadsNewMessagesOrElseShowsANotification() {
        open(7);
        // While the screen is resumed, a command "1" push makes it fetch messages after 105, the
        // newest one loaded.
        DEMessagingService service = Robolectric.setupService(DEMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("escola").addData("command", "1").build());
        waitUntil(() -> message(106) != null);
        assertTrue(gateway.stub.calls("notificationService", "getMessages").stream().anyMatch(c -> c.parameters.get("messagesAfter").equals(105L)));

        // Pausing clears DEMessagingService.currentReceiver, so the same push with a title and
        // body is posted as a system notification instead.
        controller.pause();
        assertNull(DEMessagingService.currentReceiver);
        service.onMessageReceived(new RemoteMessage.Builder("escola").addData("command", "1")
                .addData("title", "Coordenação").addData("body", "Nova mensagem").build());
        android.app.NotificationManager manager = view.getSystemService(android.app.NotificationManager.class);
        assertEquals("Nova mensagem", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
        // cancelNotifications clears the posted notification.
        notificationDisplay.cancelNotifications(view);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void theActionDialogOpensAPictureAVideoAndALink() {
        open(7);
        row(102);
        // Waits for the bitmap first, so the action has a loaded picture to open.
        waitUntil(() -> message(102).getImage().hasBitmap());
        chooseAction(102, 1);
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        assertEquals("image/*", shadowOf(view).getNextStartedActivity().getType());
        assertTrue(gateway.stub.calls().stream().anyMatch(c -> c.path.endsWith("foto2.jpg")));

        chooseAction(103, 1);
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        assertEquals("video/*", shadowOf(view).getNextStartedActivity().getType());

        // Tapping the text of message 101 opens its link as the started Intent's data.
        row(101).findViewById(R.id.textViewMessage).performClick();
        assertEquals("http://www.escola.com.br/passeio", shadowOf(view).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancelInTheActionDialogOfATextOnlyClosesIt() {
        open(7);
        // Item 1 on a text-only message only closes the dialog.
        chooseAction(101, 1);
        // Flushes the main looper so that any delayed start would be queued before the null check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void theActionDialogOpensAFileAndPlaysAnAudioInItsRow() {
        open(7);
        // Item 1 on the file message saves it under "downloads" with the message id in its name,
        // then opens it as "application/pdf".
        chooseAction(104, 1);
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(view).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertTrue(new File(view.getFilesDir(), "downloads/boletim_504.pdf").exists());

        // the list's own row, whose player the download's end starts
        message(105).getView().findViewById(R.id.audioPlayer).performClick();
        // Waits for the row's own player to be playing, after recado.m4a has been downloaded into
        // "downloads".
        waitUntil(() -> message(105).getView() != null && ((DEAudioPlayer) message(105).getView().findViewById(R.id.audioPlayer)).isPlaying());
        assertTrue(new File(view.getFilesDir(), "downloads/recado.m4a").exists());
    }

    @Test
    public void tappingAQuoteJumpsToTheAnsweredMessageLoadingItFirst() {
        open(7);
        // Message 105 quotes message 50, which is not loaded yet.
        row(105).findViewById(R.id.answered_block).performClick();
        waitUntil(() -> message(50) != null && !progressShowing());
        GatewayStub.Call load = gateway.stub.calls("notificationService", "getMessages").get(1);
        // The second getMessages call fills the gap between the quoted id and the oldest loaded
        // message: after 49 and before 101.
        assertEquals(49L, load.parameters.get("messagesAfter"));
        assertEquals(101L, load.parameters.get("messagesBefore"));
        // at the top, the screen then asks for older messages, and there are none
        waitUntil(() -> gateway.stub.calls("notificationService", "getMessages").size() == 3 && adapter.getCount() == 7);
        // The list jumps to the top, and message 50's bubble takes the highlight colour.
        assertEquals(0, list.getFirstVisiblePosition());
        int highlight = view.getColor(R.color.message_highlight);
        assertEquals(highlight, ((ColorDrawable) row(50).findViewById(R.id.message_bubble).getBackground()).getColor());

        // Message 104's quote points at a message already loaded, so no new call is made and the
        // list only scrolls to position 2.
        int calls = gateway.stub.calls().size();
        row(104).findViewById(R.id.answered_block).performClick();
        assertEquals(calls, gateway.stub.calls().size());
        waitUntil(() -> list.getFirstVisiblePosition() == 2);
    }
}
