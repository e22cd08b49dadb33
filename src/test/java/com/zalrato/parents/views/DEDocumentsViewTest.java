/*
 * Drives DEDocumentsView, an activity that lists documents from the stub gateway loaded from
 * "documents.json", and follows each kind of row to what it opens. open builds the activity and
 * waits until the list has four rows; tap clicks a row, drains the main looper and takes the
 * intent that was started. Rows 0 to 3 are exercised as text, link, PDF and image. The tests check
 * the intents, the files stored and the gateway calls the screen makes, recordDocumentView among
 * them. They also check that an unreachable gateway leaves an empty but live screen that fills
 * once it is resumed.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DEDocumentsViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("documents.json");

    private DEDocumentsView open() {
        ActivityController<DEDocumentsView> controller = Robolectric.buildActivity(DEDocumentsView.class).setup();
        DEDocumentsView view = controller.get();
        ListView list = view.findViewById(R.id.documents_list);
        // Rows are child views, so the count reaches 4 only after the gateway's reply has been
        // bound; the tests index rows 0 to 3 in the fixture's order.
        waitUntil(() -> list.getChildCount() == 4);
        return view;
    }

    private Intent tap(DEDocumentsView view, int row) {
        ListView list = view.findViewById(R.id.documents_list);
        list.getChildAt(row).performClick();
        // Idling runs click work posted to the main thread, so the started activity is recorded
        // before it is read; opens that need a download wait for the launch instead of using tap.
        shadowOf(view.getMainLooper()).idle();
        return shadowOf(view).getNextStartedActivity();
    }

    @Test
    public void listsTheDocumentsWithTheirUnreadMark() {
        DEDocumentsView view = open();
        assertEquals("Documentos", view.getSupportActionBar().getTitle().toString());
        ListView list = view.findViewById(R.id.documents_list);
        assertEquals("Reunião de pais e mestres", ((TextView) list.getChildAt(0).findViewById(R.id.document_title)).getText().toString());
        assertEquals("Cardápio da semana", ((TextView) list.getChildAt(3).findViewById(R.id.document_title)).getText().toString());
        // Unread marks by row: rows 0 and 2 show the highlight, while rows 1 and 3 hide it with
        // GONE rather than INVISIBLE.
        int[] expected = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], list.getChildAt(i).findViewById(R.id.highlight).getVisibility());
        // The stub records the class name each getDocuments request was sent under, and it is
        // expected to be "responsible".
        assertEquals("responsible", gateway.stub.calls("responsible", "getDocuments").get(0).className);
    }

    @Test
    public void textDocumentOpensTheTextScreen() {
        Intent intent = tap(open(), 0);
        assertEquals(DETextDocumentView.class.getName(), intent.getComponent().getClassName());
        // The intent is replayed into a real DETextDocumentView to show that it carries the
        // document's text as well as the target screen.
        DETextDocumentView text = Robolectric.buildActivity(DETextDocumentView.class, intent).setup().get();
        assertTrue(((TextView) text.findViewById(R.id.document_text)).getText().toString().startsWith("Convidamos"));
    }

    @Test
    public void linkOpensTheWebViewTitled() {
        Intent intent = tap(open(), 1);
        assertEquals(DEWebView.class.getName(), intent.getComponent().getClassName());
        // The link row passes its URL, built from the stub base address, in the "urlToOpen" extra,
        // and the web screen takes its title from the row.
        assertEquals(gateway.stub.baseAddress() + "files/pagina.html", intent.getStringExtra("urlToOpen"));
        DEWebView web = Robolectric.buildActivity(DEWebView.class, intent).setup().get();
        assertEquals("Página da escola", web.getSupportActionBar().getTitle().toString());
        // The web view must load exactly the URL found in the extra.
        assertEquals(intent.getStringExtra("urlToOpen"), shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void pdfIsDownloadedOnceAndOpenedInAViewer() {
        DEDocumentsView view = open();
        ListView list = view.findViewById(R.id.documents_list);
        list.getChildAt(2).performClick();
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // A content URI under the app's provider authority, not a file path, lets the viewing app
        // read the copy stored at downloads/calendario.pdf.
        assertEquals("content", pdf.getData().getScheme());
        assertEquals("com.zalrato.parents.geracao", pdf.getData().getAuthority());
        assertTrue(new File(view.getFilesDir(), "downloads/calendario.pdf").exists());

        // The second tap needs no wait because the file is already stored; it must yield the same
        // URI, and the stub must have served calendario.pdf only once.
        Intent again = tap(view, 2);
        assertEquals(pdf.getData(), again.getData());
        assertEquals(1, gateway.stub.calls().stream().filter(c -> c.path.endsWith("calendario.pdf")).count());
        // Each opening records a view, so the two openings lead to two recordDocumentView calls;
        // the first carries idDocument 103, the PDF row's id in the fixture.
        waitUntil(() -> gateway.stub.calls("responsible", "recordDocumentView").size() == 2);
        assertEquals(103L, gateway.stub.calls("responsible", "recordDocumentView").get(0).parameters.get("idDocument"));
    }

    @Test
    public void withNoPdfViewerTheChooserGetsTheContentUri() {
        // With activity checking on, an intent that no registered activity handles is not started,
        // so only the chooser is made resolvable and no PDF viewer is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        DEDocumentsView view = open();
        ((ListView) view.findViewById(R.id.documents_list)).getChildAt(2).performClick();
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent shown = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shown.getAction());
        // When falling back to the chooser, the wrapped view intent still carries the content URI.
        assertEquals("content", ((Intent) shown.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
    }

    @Test
    public void imageOpensTheImageViewer() {
        DEDocumentsView view = open();
        ((ListView) view.findViewById(R.id.documents_list)).getChildAt(3).performClick();
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent image = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        assertTrue(image.getData().getPath().endsWith("cardapio.jpg"));
    }

    @Test
    public void unreachableServerLeavesTheScreenUsable() {
        // Port 1 on the loopback address is expected to refuse the connection, so the document
        // request fails quickly.
        DEConnectionManager.GATEWAY_ADDRESS = "http://127.0.0.1:1/";
        ActivityController<DEDocumentsView> controller = Robolectric.buildActivity(DEDocumentsView.class).setup();
        // The failure is detected by a log line under tag "DEBug"; after it the screen must not be
        // finishing, and its list stays empty.
        waitUntil(() -> !ShadowLog.getLogsForTag("DEBug").isEmpty());
        assertFalse(controller.get().isFinishing());
        ListView list = controller.get().findViewById(R.id.documents_list);
        assertEquals(0, list.getCount());

        // Pointing back at the stub and cycling pause and resume must fill the list, which shows
        // that the screen fetches again on resume.
        DEConnectionManager.GATEWAY_ADDRESS = gateway.stub.baseAddress();
        controller.pause().resume();
        waitUntil(() -> list.getCount() == 4);
    }
}
