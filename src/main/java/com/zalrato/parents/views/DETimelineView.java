/*
 * Keeps its posts in a DETimelineHolder shared with DEFeedAdapter and loads them page by page with
 * DETimelineLoader, keyed by the last post id. Load status 1 is set before a first load, 2 means
 * more posts remain and 0 ends paging; onScroll asks for the next page only at status 2 while no
 * load runs. A published post is added to the holder at once and then sent by DEPostRecorder; a
 * timeout of a send or a removal marks its post ERROR. Image downloads and survey answers also
 * report to onServiceFinish, and every finish or cancel ends with a redraw.
 */
package com.zalrato.parents.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEFeedAdapter;
import com.zalrato.parents.controlers.DEPostRecorder;
import com.zalrato.parents.controlers.DEPostRemover;
import com.zalrato.parents.controlers.DESurveyAnswerRecorder;
import com.zalrato.parents.controlers.DETimelineLoader;
import com.zalrato.parents.models.DENewsAttachment;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DETimelineHolder;

/**
 * The school's timeline. Extras: "enable.publish" (boolean) shows the box to publish a text post;
 * "filter.posts" (String, post types as "4,13,1") shows only those types; "filter.mode" (String)
 * "FILTER_PENDING_SURVEYS" shows only the surveys still to answer. Older posts load when
 * the loading row at the end is reached.
 */
public class DETimelineView extends AppCompatActivity implements DEServiceCaller.ServiceCallback, AbsListView.OnScrollListener {

    /** The survey answer being typed; its row is not rebuilt while it has focus. */
    public View currentInputFocus;

    /**
     * The adapter's data source; posts from each page accumulate in it for the life of the
     * activity.
     */
    private final DETimelineHolder timelineHolder = new DETimelineHolder();
    private DEFeedAdapter feedAdapter;
    /**
     * An empty string means no filter; both values go to the loader as they are.
     */
    private String filterPosts = "";
    private String filterMode = "";
    /**
     * True from a request until the loader finishes or is cancelled, so scrolling cannot request
     * the same page twice.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_timeline);
            DEFileManager.setContext(this);
            // The controls, including feedAdapter, must exist before doLoadPosts notifies the
            // adapter.
            doInitControls();
            doLoadPosts(0);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home)
                finish();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // Every item is reported as handled, not only home.
        return true;
    }

    private void doInitControls() throws Exception {
        // When an extra is missing, the empty default stays.
        if (getIntent().getStringExtra("filter.posts") != null)
            filterPosts = getIntent().getStringExtra("filter.posts");
        if (getIntent().getStringExtra("filter.mode") != null)
            filterMode = getIntent().getStringExtra("filter.mode");

        feedAdapter = new DEFeedAdapter(timelineHolder);
        ListView listTimeline = findViewById(R.id.timeline_list);
        listTimeline.setAdapter(feedAdapter);
        listTimeline.setOnScrollListener(this);

        // The bar is hidden unless "enable.publish" is true; the button listener is set either
        // way.
        findViewById(R.id.publish_bar).setVisibility(getIntent().getBooleanExtra("enable.publish", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.publish_button).setOnClickListener(v -> doPublish());

        //Transparent Navigation e SystemBars
        DETransparentNavigation.setTransparentNavigation(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.timeline_header_background));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // status bar inset plus 56dp, as the other screens
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemBars.top, 0, 0);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // For example a status bar inset of 63 px at density 2.75 gives 63 + 154 = 217 px, so
            // the toolbar keeps 56dp of content below its top padding.
            params.height = systemBars.top + (int) TypedValueCompat.dpToPx(56f, v.getContext().getResources().getDisplayMetrics());
            v.setLayoutParams(params);
            return insets;
        });
    }

    /** lastIdPost 0 loads the newest posts (loading row on top), else those older (row at the end). */
    private void doLoadPosts(long lastIdPost) {
        loading = true;
        // For an older page the status is left at 2; the loading flag alone prevents repeated
        // requests.
        if (lastIdPost == 0) {
            timelineHolder.setLoadStatus(1);
            feedAdapter.notifyDataSetChanged();
        }
        new DETimelineLoader(this, filterPosts, filterMode, lastIdPost).doExecute();
    }

    private void doPublish() {
        DEEditText publishText = findViewById(R.id.publish_text);
        // Trimmed, so text made only of spaces publishes nothing.
        String text = publishText.getText().toString().trim();
        if (text.isEmpty())
            return;
        DEPost post = new DEPost(text);
        // Added before sending so it appears at once; the recorder's outcome later updates the
        // post.
        timelineHolder.addPost(post);
        new DEPostRecorder(this, post).doExecute();
        publishText.setText("");
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // the loading row at the end came into view
        if (!loading && timelineHolder.getLoadStatus() == 2 && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
            doLoadPosts(timelineHolder.getLastIdPost());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            DEServiceResponse response = caller.getServiceResponse();
            if (caller instanceof DETimelineLoader) {
                // Cleared on success and on failure alike, so another page can be requested.
                loading = false;
                DETimelineLoader loader = (DETimelineLoader) caller;
                if (response.isResponseOk()) {
                    timelineHolder.addPosts(loader.getPosts());
                    // Status 2 keeps the end row and enables the next scroll load; 0 stops paging.
                    timelineHolder.setLoadStatus(loader.hasMorePosts() ? 2 : 0);
                } else {
                    // Status 0 after an error also means scrolling will not retry the load by
                    // itself.
                    timelineHolder.setLoadStatus(0);
                    DEWindowHelper.showDialogAlert(this, response.getServiceError().getMappedErrorMessage(this), null);
                }
            } else if (caller instanceof DEServiceCallerURLImageGet) {
                // thumbnails, covers and photos are kept; a news image opens once it is here
                if (response.isResponseOk()) {
                    DEImage image = ((DEServiceCallerURLImageGet) caller).getImage();
                    image.saveImage();
                    // Only a news attachment whose image is this very object (reference equality)
                    // opens in the viewer.
                    if (caller.getTag() instanceof DENewsAttachment && ((DENewsAttachment) caller.getTag()).getImage() == image)
                        ((DENewsAttachment) caller.getTag()).showInViewer(this);
                }
            } else if (caller instanceof DESurveyAnswerRecorder) {
                // the survey's row is rebuilt, even if one of its answers had the focus
                currentInputFocus = null;
                if (!response.isResponseOk())
                    DEWindowHelper.showDialogAlert(this, response.getServiceError().getMappedErrorMessage(this), null);
            }
            // One redraw covers every caller type, including ones not matched above.
            feedAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        // a send that timed out is marked to be retried
        if (caller instanceof DEPostRecorder)
            ((DEPostRecorder) caller).getPost().setServiceStatus(DEServiceStatus.ERROR);
        if (caller instanceof DEPostRemover)
            ((DEPostRemover) caller).getPost().setServiceStatus(DEServiceStatus.ERROR);
        if (caller instanceof DETimelineLoader) {
            loading = false;
            // A cancelled load ends paging, like a failed one.
            timelineHolder.setLoadStatus(0);
        }
        feedAdapter.notifyDataSetChanged();
    }
}
