/*
 * Robolectric tests for the timeline screen, which start the activity against a gateway whose
 * answers come from "timeline.json" and whose recorded requests the tests read back. Every test
 * first calls open, which sets the shared view and list fields and waits for the first page of
 * posts. The other helpers find a post's adapter position by its id and build that post's row,
 * then tests click, type or scroll and check the rows, dialogs, toasts, started intents, saved
 * files and recorded gateway calls. Some tests change static settings (the gateway address, the
 * white-label flavor) and put them back themselves.
 */
package com.zalrato.parents.views;

import static android.os.Looper.getMainLooper;
import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DENotFound;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class DETimelineViewTest {

    /**
     * Each test gets this rule; its stub records every request, so a test reads what the screen
     * sent through calls(className, methodName).
     */
    @Rule
    public GatewayRule gateway = new GatewayRule("timeline.json");

    /**
     * Set only by open, so every helper below needs open to have run first.
     */
    private DETimelineView view;
    private ListView list;

    private DETimelineView open(Intent intent) {
        view = Robolectric.buildActivity(DETimelineView.class, intent).setup().get();
        list = view.findViewById(R.id.timeline_list);
        // Type 0 is the loading row (see reachingTheLoadingRowLoadsOlderPosts), so the wait ends
        // only when row 0 is something else, meaning the first page has arrived and replaced the
        // loading row.
        waitUntil(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItemViewType(0) != 0);
        return view;
    }

    private DETimelineView open() {
        return open(new Intent());
    }

    private int position(long idPost) {
        ListAdapter adapter = list.getAdapter();
        // Linear scan that skips date, not-found and loading rows through the DEPost check; gives
        // -1 when no post has that id, which the waits use to see a removal finish.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof DEPost && ((DEPost) adapter.getItem(i)).getIdPost() == idPost)
                return i;
        }
        return -1;
    }

    private DEPost post(long idPost) {
        // Looked up again on each call, so inside waitUntil it sees the post's current status
        // after the adapter changes.
        return (DEPost) list.getAdapter().getItem(position(idPost));
    }

    /** The row the feed adapter builds for that post. */
    private View row(long idPost) {
        // Passing null as convertView makes the adapter inflate and bind a fresh row each time, so
        // a test that expects a change must call row again instead of reading a row built earlier.
        return list.getAdapter().getView(position(idPost), null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(TextView text) {
        // Identity check: only text set to the exact Typeface.DEFAULT_BOLD instance counts as
        // bold.
        return text.getTypeface() == Typeface.DEFAULT_BOLD;
    }

    private Intent waitForActivity() {
        // peek leaves the intent queued, so polling does not consume it before
        // getNextStartedActivity returns it.
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        return shadowOf(view).getNextStartedActivity();
    }

    private void removeThroughOptions(long idPost) {
        // Three steps in order: open the options dialog, pick its first item (remove), then
        // confirm in the second dialog with its positive button.
        row(idPost).findViewById(R.id.post_options).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void opensWithThePostsNewestFirstUnderDateRows() {
        open();
        ListAdapter adapter = list.getAdapter();
        // Row 0 is the date row for the newest day; its toString gives the shown date.
        assertEquals("2024-03-12", adapter.getItem(0).toString());
        assertEquals(101, ((DEPost) adapter.getItem(1)).getIdPost());
        assertEquals(102, ((DEPost) adapter.getItem(2)).getIdPost());
        assertTrue(adapter.getItem(3) instanceof DEDate);
        // Posts 101 and 102 share one date row, and post 103 gets its own date row at index 3.
        assertEquals(103, ((DEPost) adapter.getItem(4)).getIdPost());
        View first = row(101);
        assertEquals("Turma Azul", text(first, R.id.timeline_name));
        assertEquals("Prof. Ana", text(first, R.id.post_author));
        assertFalse(text(first, R.id.post_time).isEmpty());
        assertEquals(View.VISIBLE, first.findViewById(R.id.new_post_image).getVisibility());
        assertEquals(View.GONE, row(102).findViewById(R.id.new_post_image).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.publish_bar).getVisibility());
        // Without the "filter.posts" extra the screen still sends filterPostTypes, as an empty
        // string.
        assertEquals("", gateway.stub.calls("timelineService", "getPosts").get(0).parameters.get("filterPostTypes"));
    }

    @Test
    public void theToolbarShowsTheTitleItsLayoutNames() {
        open();
        assertEquals("Mural", view.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void filterAsksOnlyThoseTypesAndNoPostsShowsTheNotFoundRow() {
        // "filter.posts" goes through as the filterPostTypes parameter, and "enable.publish" shows
        // the publish bar.
        open(new Intent().putExtra("filter.posts", "9").putExtra("enable.publish", true));
        assertEquals("9", gateway.stub.calls("timelineService", "getPosts").get(0).parameters.get("filterPostTypes"));
        // The filtered answer has no posts, so the list holds only the not-found row, with no date
        // or loading row.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0) instanceof DENotFound);
        assertEquals(View.VISIBLE, view.findViewById(R.id.publish_bar).getVisibility());
    }

    @Test
    public void textDiaryFinanceAlbumAndSurveyRenderTheirContent() {
        open();
        View text = row(101);
        // The post text holds one link, which the row turns into one URL span.
        assertEquals(1, ((TextView) text.findViewById(R.id.post_content_text)).getUrls().length);

        ViewGroup diary = row(102).findViewById(R.id.post_diary_items);
        assertEquals(2, diary.getChildCount());
        assertEquals("Comeu tudo", text(diary.getChildAt(0), R.id.diary_item_status_text));
        // The second diary item hides its name.
        assertEquals(View.GONE, diary.getChildAt(1).findViewById(R.id.diary_item_name).getVisibility());

        View diary2 = row(103);
        assertEquals(View.GONE, diary2.findViewById(R.id.diary_post_header).getVisibility());
        assertEquals("Disciplina: Matemática", text(diary2, R.id.diary_subject_name));
        ViewGroup items = diary2.findViewById(R.id.post_diary_items);
        // entered after the reader last saw the post: bold
        assertTrue(bold(items.getChildAt(2).findViewById(R.id.diary_item_name)));
        assertFalse(bold(items.getChildAt(3).findViewById(R.id.diary_item_name)));

        View finance = row(104);
        assertEquals("Sua mensalidade vence dia 15.", text(finance, R.id.financial_message));
        assertEquals("Ver boleto", text(finance, R.id.action_button1));
        assertEquals(View.GONE, finance.findViewById(R.id.action_button2).getVisibility());

        assertEquals("Passeio ao zoológico", text(row(105), R.id.album_title));
        assertEquals("3", text(row(105), R.id.album_count));

        View survey = row(106);
        // The deadline lies far in the future, so the survey is still open and its answer field
        // enabled.
        assertEquals("Responder até 31/12/2099", text(survey, R.id.survey_status));
        ViewGroup questions = survey.findViewById(R.id.survey_questions);
        assertEquals(2, ((RadioGroup) questions.findViewById(R.id.survey_options_group)).getChildCount());
        assertTrue(questions.findViewById(R.id.survey_answer).isEnabled());
    }

    @Test
    public void mealMedicineAccessClassroomNewsAndFileRenderTheirContent() {
        open();
        View meal = row(107);
        assertEquals("Cardápio de segunda-feira", text(meal, R.id.meal_day_name));
        assertEquals("Arroz, feijão e frango", text(meal, R.id.meal_contents));
        assertEquals("cardapio.jpg", text(meal, R.id.attachment_file_name));

        View medicine = row(108);
        assertEquals("5 ml xarope de Dipirona", text(medicine, R.id.medicine_name));
        assertEquals("08:00, 14:00", text(medicine, R.id.medicine_times));

        assertEquals(2, ((ViewGroup) row(109).findViewById(R.id.access_items)).getChildCount());

        ViewGroup classroom = row(110).findViewById(R.id.post_contents_frame);
        assertEquals("Resumo semanal de Pedro", text(classroom.getChildAt(0), R.id.title));
        assertEquals("8 de março de 2024", text(classroom.getChildAt(0), R.id.date));
        // The fourth classroom child is an item past its date: short date and the late color.
        TextView late = classroom.getChildAt(3).findViewById(R.id.date);
        assertEquals("01/03", late.getText().toString());
        assertEquals(view.getColor(R.color.timeline_item_late_font), late.getCurrentTextColor());
        assertEquals("Prof. João", text(classroom.getChildAt(5), R.id.class_teacher));

        View news = row(111);
        assertEquals("Semana da leitura", text(news, R.id.post_title));
        assertEquals(1, ((ViewGroup) news.findViewById(R.id.post_thumbnail_list)).getChildCount());
        assertEquals("Calendário escolar", text(row(112), R.id.post_content_text));
    }

    @Test
    public void removingOwnPostAsksThenTheServerRemovesIt() {
        open();
        // Post 102 is not the reader's own, so it offers no options button.
        assertEquals(View.GONE, row(102).findViewById(R.id.post_options).getVisibility());
        removeThroughOptions(101);
        waitUntil(() -> position(101) < 0);
        assertEquals(101L, gateway.stub.calls("timelineService", "removePost").get(0).parameters.get("idPost"));
        // After removal the date row stays at 0 and post 102 moves up to index 1.
        assertEquals(102, ((DEPost) list.getAdapter().getItem(1)).getIdPost());
    }

    @Test
    public void failedPublishShowsTheErrorMarkAndATapSendsItAgain() {
        open(new Intent().putExtra("enable.publish", true));
        // Changed only after open so the first page loads; port 1 on loopback is expected to
        // refuse the connection, making the publish fail.
        DEConnectionManager.GATEWAY_ADDRESS = "http://127.0.0.1:1/";
        ((TextView) view.findViewById(R.id.publish_text)).setText("Obrigado pelas fotos!");
        view.findViewById(R.id.publish_button).performClick();
        // The post made locally has id 0 until the server answers, so post(0) finds it while it is
        // pending or failed.
        waitUntil(() -> post(0).getServiceStatus() == DEServiceStatus.ERROR);
        View failed = row(0);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.post_error).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.post_options).getVisibility());

        // Restored before the retry so the second createPost reaches the gateway.
        DEConnectionManager.GATEWAY_ADDRESS = gateway.stub.baseAddress();
        failed.findViewById(R.id.post_error).performClick();
        // The server answer gives the post id 200; position is above 0 because index 0 is the date
        // row.
        waitUntil(() -> position(200) > 0);
        GatewayStub.Call call = gateway.stub.calls("timelineService", "createPost").get(0);
        assertEquals("Obrigado pelas fotos!", call.parameters.get("contentText"));
        assertEquals("Maria (mãe)", text(row(200), R.id.post_author));
        assertEquals(View.GONE, row(200).findViewById(R.id.post_error).getVisibility());
    }

    @Test
    public void failedRemovalShowsTheErrorMarkAndATapRemovesAgain() {
        open();
        DEConnectionManager.GATEWAY_ADDRESS = "http://127.0.0.1:1/";
        removeThroughOptions(101);
        waitUntil(() -> post(101).getServiceStatus() == DEServiceStatus.ERROR);
        DEConnectionManager.GATEWAY_ADDRESS = gateway.stub.baseAddress();
        row(101).findViewById(R.id.post_error).performClick();
        waitUntil(() -> position(101) < 0);
        // Only one removePost is recorded because the first attempt never reached the gateway; the
        // recorded call is the retry.
        assertEquals(1, gateway.stub.calls("timelineService", "removePost").size());
    }

    @Test
    public void financeButtonsCopyOrOpenTheirValue() {
        open();
        View finance = row(104);
        finance.findViewById(R.id.action_button0).performClick();
        ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first action button copies its value to the clipboard and shows the data_copied
        // toast.
        assertEquals("23790.12345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(view.getString(R.string.data_copied), ShadowToast.getTextOfLatestToast());
        finance.findViewById(R.id.action_button1).performClick();
        Intent link = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The gateway replaces "{base}" in its answers with its own base address, so the link
        // points at the file it serves.
        assertEquals(gateway.stub.baseAddress() + "files/boletim.pdf", link.getDataString());
    }

    @Test
    public void albumOpensTheAlbumListWithItsFiles() throws Exception {
        open();
        row(105).findViewById(R.id.album_content).performClick();
        Intent album = shadowOf(view).getNextStartedActivity();
        assertEquals(DEAlbumListView.class.getName(), album.getComponent().getClassName());
        // albumFiles travels as a JSON array string; its 3 entries match the "3" shown as the
        // album count.
        assertEquals(3, new JSONArray(album.getStringExtra("albumFiles")).length());
        assertEquals("Passeio ao zoológico", album.getStringExtra("postTitle"));
    }

    @Test
    public void surveySendsTheChosenOptionAndTheTypedAnswer() {
        open();
        View survey = row(106);
        RadioGroup options = survey.findViewById(R.id.survey_options_group);
        // Choosing option 0 is sent as idSurveyOption 51 in the first answer; the typed text goes
        // in the second.
        options.getChildAt(0).performClick();
        ((TextView) survey.findViewById(R.id.survey_answer)).setText("2");
        survey.findViewById(R.id.survey_answer_button).performClick();
        waitUntil(() -> !gateway.stub.calls("surveyService", "saveAnswers").isEmpty());
        Map<String, Object> parameters = gateway.stub.calls("surveyService", "saveAnswers").get(0).parameters;
        assertEquals(31L, parameters.get("idSurveyDocument"));
        List<?> answers = (List<?>) parameters.get("answers");
        assertEquals(51L, ((Map<?, ?>) answers.get(0)).get("idSurveyOption"));
        assertEquals("2", ((Map<?, ?>) answers.get(1)).get("answer"));
        // The row is built again on each check, since only a fresh bind shows the "Respondida"
        // status once the save has finished.
        waitUntil(() -> text(row(106), R.id.survey_status).equals("Respondida"));
        assertEquals(View.GONE, row(106).findViewById(R.id.survey_answer_button).getVisibility());
    }

    @Test
    public void surveyWithAMissingAnswerShowsTheAlertAndSendsNothing() {
        open();
        View survey = row(106);
        ((RadioGroup) survey.findViewById(R.id.survey_options_group)).getChildAt(1).performClick();
        // Only the option question is answered and the text field is left empty, so the click must
        // stop at the alert.
        survey.findViewById(R.id.survey_answer_button).performClick();
        assertEquals(view.getString(R.string.survey_missing_answers), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Checked with no wait: the missing-answer check runs on the click, before any request
        // would be made.
        assertTrue(gateway.stub.calls("surveyService", "saveAnswers").isEmpty());
    }

    @Test
    public void surveyAttachmentDownloadsAndOpensThePdf() {
        open();
        row(106).findViewById(R.id.survey_attachment).performClick();
        Intent pdf = waitForActivity();
        assertEquals("application/pdf", pdf.getType());
        // The attachment is saved under files/downloads before the viewer intent is started.
        assertTrue(new File(view.getFilesDir(), "downloads/enquete_31.pdf").exists());
    }

    @Test
    public void mealAndNewsImagesDownloadAndOpenInTheViewer() {
        open();
        // Built only to bind the meal row, which starts the thumbnail download into the images
        // folder.
        row(107);
        File thumbnail = new File(view.getFilesDir(), "images/DEMealThumbnail77apio.jpg");
        waitUntil(thumbnail::exists);
        row(107).findViewById(R.id.attachment_frame).performClick();
        // A click shows the downloading toast first, then opens the image once the file is there.
        assertEquals(view.getString(R.string.msg_downloading_file), ShadowToast.getTextOfLatestToast());
        assertEquals("image/*", waitForActivity().getType());

        row(111).findViewById(R.id.thumbnail).performClick();
        Intent image = waitForActivity();
        assertEquals("image/*", image.getType());
        // A thumbnail click opens the full image, while the small thumbnail is saved under its own
        // name.
        assertTrue(image.getData().getPath().endsWith("newsAttachmentImage111_00.jpg"));
        waitUntil(() -> new File(view.getFilesDir(), "images/newsAttachmentThumbnail111_00.jpg").exists());
    }

    @Test
    public void pdfAndFilePostsDownloadThenOpen() {
        open();
        row(112).findViewById(R.id.pdf_thumbnail).performClick();
        Intent pdf = waitForActivity();
        assertEquals("application/pdf", pdf.getType());
        // A PDF post is saved under files/downloads with its post id in the file name before it
        // opens.
        assertTrue(new File(view.getFilesDir(), "downloads/downloadedPDF112.pdf").exists());
        row(113).findViewById(R.id.pdf_thumbnail).performClick();
        // Post 113 is a file post holding an image, so it opens with the image type.
        assertEquals("image/*", waitForActivity().getType());
    }

    @Test
    public void reachingTheLoadingRowLoadsOlderPosts() {
        open();
        // The last row is the loading row (type 0) while older posts remain.
        assertEquals(0, list.getAdapter().getItemViewType(list.getAdapter().getCount() - 1));
        // Selecting the loading row asks for the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> position(90) > 0);
        // The second getPosts call sends the oldest id shown, 113, as lastIdPost.
        assertEquals(113L, gateway.stub.calls("timelineService", "getPosts").get(1).parameters.get("lastIdPost"));
        ListAdapter adapter = list.getAdapter();
        assertEquals(90, ((DEPost) adapter.getItem(adapter.getCount() - 1)).getIdPost());
        // Older posts are appended under a new date row, and post 90 is now the last item, so no
        // loading row follows it.
        assertTrue(adapter.getItem(adapter.getCount() - 2) instanceof DEDate);
    }

    @Test
    public void aSurveyRowScrolledAwayAfterTypingIsBoundToItsNextPost() {
        open();
        list.setSelection(position(106));
        // Idling the main looper lays out the rows, so findViewById finds the survey row on
        // screen.
        shadowOf(getMainLooper()).idle();
        TextView answer = list.findViewById(R.id.survey_answer);
        answer.requestFocus();
        answer.setText("2");
        // At most 20 scroll steps of 200 pixels, stopping once post 108 reaches the top, so the
        // loop ends even if scrolling stalls.
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() < position(108); i++) {
            list.scrollListBy(200);
            shadowOf(getMainLooper()).idle();
        }
        // The recycled top row must show the medicine post, not keep the survey that had focus and
        // typed text.
        assertNull(list.getChildAt(0).findViewById(R.id.survey_title));
        assertEquals("5 ml xarope de Dipirona", text(list.getChildAt(0), R.id.medicine_name));
    }

    @Test
    public void inTheUnifiedLabelARowOnceANewsPostShowsTheHeaderForOtherPosts() {
        // Static flavor setting, read when rows are built; the finally block puts back "unificado"
        // so later tests see the default.
        DEWhiteLabelFactory.FLAVOR_UNIFICADO = "geracao";
        try {
            open();
            View news = row(111);
            assertEquals(View.GONE, news.findViewById(R.id.timeline_header).getVisibility());
            // The news row, which hid the header, is passed as convertView: binding post 101 into
            // it must make the header visible again.
            View text = list.getAdapter().getView(position(101), news, list);
            assertEquals(View.VISIBLE, text.findViewById(R.id.timeline_header).getVisibility());
        } finally {
            DEWhiteLabelFactory.FLAVOR_UNIFICADO = "unificado";
        }
    }
}
