/*
 * Drives the report card activity under Robolectric against a gateway stub built from
 * reportcard.json. The register code stored in user preferences picks which answers come back:
 * FAM1 gives two time frames with a photo and a video, FAM0 none, FAM2 several printable types,
 * and FAM3 a video that fails. Each test goes through open, which stores the code, starts the
 * activity and blocks until the list has rows or the no-data text shows. downloads then counts
 * recorded gateway calls by file name, so tests can check that a photo, PDF or video is fetched
 * only once.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DEReportCardViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("reportcard.json");

    /**
     * Sets the register code and the file manager context before the activity is built, since the
     * activity is created with them already in place. It then waits in two stages: first for the
     * getReportCard call and a list with no pending layout, then for a visible outcome. Callers
     * can therefore read either a filled list or the empty state without waiting again.
     */
    private DEReportCardView open(String registerCode) {
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), registerCode);
        DEFileManager.setContext(RuntimeEnvironment.getApplication());
        // the action bar (and its print item) is drawn before any answer, as on a device
        DEReportCardView view = Robolectric.buildActivity(DEReportCardView.class).create().start().visible().resume().get();
        // The call alone is not enough, because the list must also have finished its layout before
        // its count is read in the next wait.
        waitUntil(() -> !gateway.stub.calls("reportCardService", "getReportCard").isEmpty() && !view.findViewById(R.id.reportCardList).isLayoutRequested());
        waitUntil(() -> ((ListView) view.findViewById(R.id.reportCardList)).getCount() > 0 || view.findViewById(R.id.reportCardNoDataText).getVisibility() == View.VISIBLE);
        return view;
    }

    /**
     * Counts recorded calls of any service whose path ends with the name. For example, a second
     * print that reuses the stored PDF leaves downloads("boletim.pdf") at 1.
     */
    private long downloads(String name) {
        return gateway.stub.calls().stream().filter(c -> c.path.endsWith(name)).count();
    }

    @Test
    public void listsTheTimeFramesWithTheStudentsPhoto() {
        DEReportCardView view = open("FAM1");
        ListView list = view.findViewById(R.id.reportCardList);
        // Rows and the first row's photo drawable are waited for together, because the photo is
        // fetched separately from the rows.
        waitUntil(() -> list.getChildCount() == 2 && ((ImageView) list.getChildAt(0).findViewById(R.id.student_photo)).getDrawable() != null);
        assertEquals(View.GONE, view.findViewById(R.id.reportCardNoDataText).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.menu_reportCard_print).getVisibility());
        // Exactly one fetch of aluno.jpg although the list has two rows.
        assertEquals(1, downloads("aluno.jpg"));
    }

    @Test
    public void withoutTimeFramesShowsNoDataAndHidesPrint() {
        DEReportCardView view = open("FAM0");
        assertEquals(View.VISIBLE, view.findViewById(R.id.reportCardNoDataText).getVisibility());
        // With no time frames the print item is made INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.menu_reportCard_print).getVisibility());
    }

    @Test
    public void printWithOneTypeDownloadsItOnceAndOpensIt() {
        DEReportCardView view = open("FAM1");
        shadowOf(view).clickMenuItem(R.id.menu_reportCard_print);
        // Opening the PDF waits on its download, so the started intent shows up only after some
        // looping.
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(view).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getData().getPath().endsWith("boletim.pdf"));
        // A second print must open the stored file: the count below stays at 1 after both prints.
        shadowOf(view).clickMenuItem(R.id.menu_reportCard_print);
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        assertEquals(1, downloads("boletim.pdf"));
    }

    @Test
    public void printWithSeveralTypesAsksWhichOne() {
        DEReportCardView view = open("FAM2");
        shadowOf(view).clickMenuItem(R.id.menu_reportCard_print);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView types = dialog.findViewById(R.id.reportCardTypesList);
        // The types dialog fills asynchronously; clicking row 1 must close it, open calendario.pdf
        // and never fetch boletim.pdf.
        waitUntil(() -> types.getChildCount() == 2);
        types.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        assertTrue(shadowOf(view).getNextStartedActivity().getData().getPath().endsWith("calendario.pdf"));
        assertEquals(0, downloads("boletim.pdf"));
    }

    @Test
    public void videoIsDownloadedOnceAndPlayedFromTheMenu() {
        DEReportCardView view = open("FAM1");
        // The video item turns visible only once the video is available, so it is waited for
        // before the click.
        waitUntil(() -> shadowOf(view).getOptionsMenu().findItem(R.id.menu_video).isVisible());
        shadowOf(view).clickMenuItem(R.id.menu_video);
        Intent video = shadowOf(view).getNextStartedActivity();
        assertNotNull(video);
        assertEquals("video/*", video.getType());
        // A second instance is started. Two getReportCard calls prove it loaded, and passeio.mp4
        // still counting 1 shows the kept file is reused.
        Robolectric.buildActivity(DEReportCardView.class).create().start().visible().resume();
        waitUntil(() -> gateway.stub.calls("reportCardService", "getReportCard").size() == 2);
        assertEquals(1, downloads("passeio.mp4"));
    }

    @Test
    public void anAnswerBeforeTheActionBarIsDrawnIsShown() {
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), "FAM0");
        DEFileManager.setContext(RuntimeEnvironment.getApplication());
        // Unlike open, visible() is skipped, so the FAM0 answer can arrive before the action bar
        // exists, and the no-data text must still appear.
        DEReportCardView view = Robolectric.buildActivity(DEReportCardView.class).create().start().resume().get();
        waitUntil(() -> view.findViewById(R.id.reportCardNoDataText).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aVideoThatFailsToDownloadIsNotOffered() {
        DEReportCardView view = open("FAM3");
        // The failing video is requested once. settle runs before the menu is read, so the item
        // must stay hidden after the failure.
        waitUntil(() -> downloads("nada.mp4") == 1);
        GatewayRule.settle();
        assertFalse(shadowOf(view).getOptionsMenu().findItem(R.id.menu_video).isVisible());
    }
}
