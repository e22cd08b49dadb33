/*
 * Shows the non-cover media of a post as a list and opens a tapped entry. Videos are downloaded to
 * a file when needed and played in a video viewer; every other entry is shown in an image viewer.
 * The intent supplies the title ("postTitle") and a JSON array of media ("albumFiles"), which
 * doInitControls turns into DEAlbum items on the adapter. The activity is also a service callback:
 * when an image download reports back successfully, the image is saved and the list redrawn.
 * Errors in lifecycle, menu and click handlers are reported through DEBug and shown as an
 * unexpected-error dialog instead of escaping.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEAlbumListAdapter;
import com.zalrato.parents.models.DEAlbum;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEAlbumListView extends AppCompatActivity implements AdapterView.OnItemClickListener, DEServiceCaller.ServiceCallback {

    private DEAlbumListAdapter albumListAdapter;
    private ListView listViewAlbum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_album_list);
            DEFileManager.setContext(this);
            doInitFragments();
            doInitControls();
            // Restoring runs after doInitControls, so a saved title overrides the one taken from
            // the intent.
            doLoadSavedInstance(savedInstanceState);
        }catch(Exception e){
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    protected void onResume() {
        try{
            doInitFragments();
        }catch(Exception e){
            new DEBug(getClass().getSimpleName(), "onResume", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        try{
            super.onSaveInstanceState(state);
            doPostSavedInstance(state);
        }catch(Exception e){
            new DEBug(getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            // Only the Up button is handled, and it closes the activity; true is returned for
            // every item, so the event counts as consumed even when nothing matched.
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
            }
        }catch(Exception e){
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return true;
    }

    private void doPostSavedInstance(Bundle state) throws Exception {
        // Saved so that a recreated activity can restore the title in doLoadSavedInstance.
        state.putString("title", getTitle().toString());
    }

    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        // Null on first creation, when there is nothing to restore.
        if (savedInstanceState != null) {
            setTitle(savedInstanceState.getString("title"));
        }
    }

    private void doInitFragments() throws Exception {}

    private void doInitControls() throws Exception {
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("postTitle"));

        this.albumListAdapter = new DEAlbumListAdapter(this);
        this.listViewAlbum = findViewById(R.id.album_list);
        this.listViewAlbum.setAdapter(albumListAdapter);
        this.listViewAlbum.setOnItemClickListener(this);

        String albumFiles = intent.getStringExtra("albumFiles");
        // If the extra is not valid JSON array text this throws, and onCreate reports it and shows
        // the error dialog.
        JSONArray mediaURLArray = new JSONArray(albumFiles);
        for(int i=0; i<mediaURLArray.length(); i++){
            JSONSafe attachmentJson = new JSONSafe(mediaURLArray.getJSONObject(i));
            final boolean coverPageImage = attachmentJson.getBoolean("isCoverPageImage");
            // Cover-page entries are skipped, so list positions count only the remaining media.
            if(!coverPageImage){
                DEAlbum album = new DEAlbum();
                album.setThumbnailURL(attachmentJson.getString("thumbnailURL"));
                album.setMediaURL(attachmentJson.getString("mediaURL"));
                album.setMimeType(attachmentJson.getString("mimeType"));
                album.setCoverPageImage(false);
                this.albumListAdapter.addAlbumList(album);
            }
        }

        //Transparent Navigation e SystemBars
        DETransparentNavigation.setTransparentNavigation(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        this.getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.timeline_header_background));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Pads the toolbar's top by the status-bar inset and grows its height to that inset plus
        // 56 dp, so its content sits below the status bar. Example: a 48 px inset at density 2.0
        // gives 48 + 112 = 160 px.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemBars.top, 0, 0);

            int statusBarHeight = systemBars.top;
            float toolbarHeightDp = 56f;
            float toolbarHeightPx = TypedValueCompat.dpToPx(toolbarHeightDp, v.getContext().getResources().getDisplayMetrics());
            int totalHeight = statusBarHeight + (int) toolbarHeightPx;
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = totalHeight;
            v.setLayoutParams(params);
            return insets;
        });
        //Transparent Navigation e SystemBars
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try{
            DEServiceResponse response = null;
            if(caller != null)
                response = caller.getServiceResponse();
            // A null caller, a null response or a failed response is ignored.
            if(response != null && response.isResponseOk()) {
                if (caller instanceof DEServiceCallerURLImageGet) {
                    DEImage img = ((DEServiceCallerURLImageGet) caller).getImage();
                    // The downloaded image is saved first, then notifyDataSetChanged makes the
                    // list redraw its rows.
                    img.saveImage();
                    albumListAdapter.notifyDataSetChanged();
                }
            }
        }catch(Exception e){
            new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }


    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {

    }

    /**
     * If the video is already on disk it plays at once. Otherwise it is downloaded to that file
     * and plays when the download finishes well.
     */
    private  void openVideo(final DEAlbum album){
        // The file comes from album.getFileName() with mime type "video/mp4", so a tap on the same
        // entry maps to the same file and a finished download is played without downloading again.
        final File file = DEFileManager.doCreateDownloadFile(this, album.getFileName(), "video/mp4");
        final DEVideo video = new DEVideo();
        video.setAbsolutePath(file.getAbsolutePath());
        if(file.exists()){
            video.showInVideoViewer(this, BuildConfig.APPLICATION_ID);
        } else{
            final DEAlbumListView activity = this;
            new DEServiceCallerFileGet(this, album.getMediaURL(), file){
                @Override
                public JSONObject getInputServiceParameter() throws Exception {
                    return null;
                }
                @Override
                public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
                    // The downloading flag is cleared whether or not the download worked; the
                    // viewer opens only on success.
                    album.setDownloadingVideo(false);
                    albumListAdapter.notifyDataSetChanged();
                    if(response.isResponseOk())
                        video.showInVideoViewer(activity, BuildConfig.APPLICATION_ID);
                }
            }.doExecute();
            // Set after doExecute has started the download, then the list is redrawn with the flag
            // set.
            album.setDownloadingVideo(true);
            albumListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long ID) {
        try{
            DEAlbum album = (DEAlbum)listViewAlbum.getItemAtPosition(position);
            // Any mime type containing "video" goes to openVideo; every other entry is shown as an
            // image, with no file download here.
            if(album.getMimeType().contains("video")){
                openVideo(album);
            } else{
                DEImage image = album.getImage();
                image.showInImageViewer(this, BuildConfig.APPLICATION_ID);
            }

        }catch(Exception e){
            new DEBug(getClass().getSimpleName(), "onItemClick", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }
}
