/*
 * Tests DEAttachmentDownloadAndView under Robolectric against the stub gateway that GatewayRule
 * serves from "files.json". Each test builds the downloader through start, which registers a
 * listener that records "start" and "finish" into events. open does the same and then waits until
 * the activity has launched something. The tests then check three things: the file stored under
 * the activity's files dir, the intent launched, and the stub's call count, which shows that a
 * second open reuses the stored copy instead of downloading again.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.parents.GatewayRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DEAttachmentDownloadAndViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("files.json");

    /**
     * A bare Activity, taken through its lifecycle, is the context for both the downloader and
     * DEFileManager, and its shadow collects the intents the downloader starts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Shared by every open in one test, so the second open's events add to the first's; the image
     * test relies on this when it still expects two entries.
     */
    private final List<String> events = new ArrayList<>();

    private void open(String mimeType, String file, int idMedia, String prefix) {
        start(mimeType, file, idMedia, prefix);
        // The launch shows up only after the download finishes, so this waits for it; peek leaves
        // the intent queued for the test to take with getNextStartedActivity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    private void start(String mimeType, String file, int idMedia, String prefix) {
        // Set before the downloader is built, so files land under this activity's files dir, where
        // the assertions look.
        DEFileManager.setContext(activity);
        // The URL is the stub base address plus "files/" plus the name given, so a name with a
        // query such as "boletim.pdf?v=2" reaches the stub as written.
        DEAttachmentDownloadAndView attachment = new DEAttachmentDownloadAndView(activity, mimeType, gateway.stub.baseAddress() + "files/" + file, idMedia, prefix);
        attachment.setListener(new DEAttachmentDownloadAndView.Listener() {
            public void onStartDownload() { events.add("start"); }
            public void onFinishDownload() { events.add("finish"); }
        });
        attachment.doExecute();
    }

    @Test
    public void imageIsDownloadedStoredAndShownThenShownFromStorage() {
        open("image/jpeg", "foto1.jpg", 12, "msg");
        assertEquals(List.of("start", "finish"), events);
        // With prefix "msg" and id 12 the image is expected at images/msg12.jpg, keeping the .jpg
        // extension.
        assertTrue(new File(activity.getFilesDir(), "images/msg12.jpg").exists());
        assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());

        open("image/jpeg", "foto1.jpg", 12, "msg");
        // The same id opened again: events still hold two entries, so the listener was not called,
        // and the stub saw one call, so the stored file was shown without a download.
        assertEquals(2, events.size());
        assertEquals(1, gateway.stub.calls().size());
    }

    @Test
    public void otherFileIsDownloadedUnderItsOwnNameAndOfferedToAChooser() {
        open("application/pdf", "boletim.pdf", 3, "news");
        // For "news", 3 and "boletim.pdf" the expected path is downloads/newsDownload3etim.pdf, a
        // directory separate from the images one.
        assertTrue(new File(activity.getFilesDir(), "downloads/newsDownload3etim.pdf").exists());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual view intent in EXTRA_INTENT, and that intent keeps the
        // exact MIME type passed in.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void aFileUrlWithAQueryIsStoredUnderItsFileName() {
        open("application/pdf", "boletim.pdf?v=2", 4, "news");
        // The "?v=2" query does not appear in the stored name, which matches the name stored
        // without a query.
        assertTrue(new File(activity.getFilesDir(), "downloads/newsDownload4etim.pdf").exists());
    }

    @Test
    public void aFailedDownloadStillTellsTheListenerItFinished() {
        // Uses start rather than open because a failed download launches nothing that open could
        // wait for; "nada.pdf" is expected to fail at the stub.
        start("application/pdf", "nada.pdf", 5, "news");
        // Waiting for both events shows that the listener hears finish even when the download
        // fails.
        waitUntil(() -> events.size() == 2);
        assertEquals(List.of("start", "finish"), events);
    }
}
