/*
 * Shows a student's report card list and reloads its data on every resume through
 * DEReportCardLoader, which reports back to onServiceFinish. That callback does several things: it
 * passes the time frames to the list adapter, switches the print action and a no-data text, stores
 * the report card types for printing, and fetches a video file that enables the video menu item.
 * Printing picks a type, through a dialog when there are several, records the document view, then
 * opens the local file or downloads it first. The fields videoMenuItem, videoUrl, reportCardVideo
 * and reportCardTypes are written by the menu and service callbacks and read by the menu handlers.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DEReportCardAdapter;
import com.zalrato.parents.controlers.DEDocumentRecordView;
import com.zalrato.parents.controlers.DEReportCardLoader;
import com.zalrato.parents.models.DEDocument;
import com.zalrato.parents.models.DEStudent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DEReportCardView extends Activity implements DEServiceCaller.ServiceCallback {

    /**
     * Stays null until onCreateOptionsMenu runs, so the load callback checks it before use in its
     * cached-file and no-URL branches.
     */
    MenuItem videoMenuItem;
    /**
     * Starts empty, so until a load finishes the video counts as absent.
     */
    String videoUrl = "";
    /**
     * One DEVideo is reused across loads; its path is set once the file exists locally, and the
     * video menu action plays it.
     */
    DEVideo reportCardVideo = new DEVideo();
    /**
     * Empty until the first load finishes, so a print press before then does nothing. Each load
     * replaces the list.
     */
    ArrayList<DEDocument> reportCardTypes = new ArrayList<>();

    /**
     * Created once and bound to the list in doInitControls; each load result gives it new time
     * frames.
     */
    private final DEReportCardAdapter reportCardAdapter = new DEReportCardAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure while building the screen is reported through DEBug and shown as an error
        // dialog instead of ending the activity.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_report_card);
            doInitControls();
        }
        catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    private void doInitControls() {
        ListView listView = (ListView) findViewById(R.id.reportCardList);
        listView.setAdapter(reportCardAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        try {
            getMenuInflater().inflate(R.menu.menu_report_card, menu);
            // Kept so later load results can show or hide the video item.
            videoMenuItem = menu.findItem(R.id.menu_video);
        }
        catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        try {
            // Ids not listed here fall through to the superclass handler after the switch.
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    break;
                case R.id.menu_reportCard_print:
                    downloadReportCardPressed();
                    break;
                case R.id.menu_video:
                    // Plays the file whose path onServiceFinish set on reportCardVideo.
                    reportCardVideo.showInVideoViewer(this, BuildConfig.APPLICATION_ID);
                    break;
            }
        }
        catch (Exception ex) {
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Branches on the number of report card types. With two types a dialog lists both, with
     * exactly one that type downloads at once, and with none nothing happens.
     */
    public void downloadReportCardPressed () {
        if (reportCardTypes.size() > 1) {
            // Kept in a local because inside the anonymous adapter and listeners "this" refers to
            // those objects, not the activity.
            final DEReportCardView activity = this;
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_select_report_card_type_dialog);
            // The dialog then closes only through a row tap or the close button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().getDecorView().setBackgroundResource(R.color.transparent);

            ListView list = (ListView) dialog.findViewById(R.id.reportCardTypesList);
            list.setAdapter(new BaseAdapter () {
                @Override
                public int getCount() {
                    return reportCardTypes.size();
                }

                @Override
                public DEDocument getItem(int position) {
                    return reportCardTypes.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(final int position, final View view, final ViewGroup parent) {
                    // A new row is inflated on every call; the recycled view passed in is not
                    // reused.
                    View viewResult = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_select_report_card_type_dialog, parent, false);

                    ((TextView) viewResult.findViewById(R.id.title)).setText(getItem(position).getTitle());

                    // Tapping a row downloads that type and then dismisses the dialog.
                    viewResult.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            final DEDocument report = getItem(position);
                            downloadReportCard(report, activity);
                            dialog.dismiss();
                        }
                    });

                    return viewResult;
                }
            });


            final Button closeReportCardTypeDialogButton = (Button) dialog.findViewById(R.id.close_dialog_button);
            closeReportCardTypeDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the dialog without downloading anything.
                    dialog.cancel();
                }
            });

            dialog.show();
        }
        else if (reportCardTypes.size() == 1) {
            downloadReportCard(reportCardTypes.get(0), this);
        }
    }

    /**
     * Records the view first, then builds the local path from the file name and MIME type. An
     * existing file opens straight away; otherwise a toast appears and the file downloads, opening
     * when the call finishes. Any exception thrown here shows the print error toast.
     */
    public void downloadReportCard(DEDocument report, DEReportCardView activity) {
        try {
            new DEDocumentRecordView(activity, report).doExecute();
            //caminho do arquivo
            final File file = DEFileManager.doCreateDownloadFile(activity, report.getFileName(), report.getMimeType());

            if(file.exists()){
                DEDocumentsView.openPDF(activity, file);
            }
            else {
                Toast.makeText(activity, R.string.msg_downloading_file, Toast.LENGTH_SHORT).show();
                new DEServiceCallerFileGet(activity, report.getDocumentURL(), file) {
                    @Override
                    public JSONObject getInputServiceParameter() throws Exception {
                        // This download sends no input parameters; the video download below passes
                        // an empty JSONObject instead.
                        return null;
                    }
                    @Override
                    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject resultServiceData) throws Exception {
                        DEDocumentsView.openPDF(activity, getDownloadedFile().getFile());
                    }
                }.doExecute();
            }
        }
        catch(Exception ex){
            Toast.makeText(activity, R.string.error_reportCard_print, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads on every resume, so coming back to the screen refreshes the list, the report card
        // types and the video state.
        new DEReportCardLoader(this).doExecute();
    }

    @Override
    public void onServiceStart(DEServiceCaller service) { }

    @Override
    public void onServiceCancel(DEServiceCaller service) { }

    @Override
    public void onServiceFinish(DEServiceCaller service) {
        // Only loader and image results are handled here; other services are ignored.
        if (service instanceof DEReportCardLoader) {
            final DEReportCardLoader reportCardLoader = (DEReportCardLoader) service;

            reportCardAdapter.setTimeFrames(reportCardLoader.getTimeFrames());
            // The print item has no view while it is in the overflow or before the action bar is
            // drawn, and the menu items are null before the menu is made; they then keep their
            // state.
            View printView = findViewById(R.id.menu_reportCard_print);
            if (printView != null) {
                if (reportCardLoader.getTimeFrames().size() > 0) {
                    printView.setVisibility(View.VISIBLE);
                }
                else {
                    printView.setVisibility(View.INVISIBLE);
                }
            }
            // Replaced here so the next print press uses the latest types.
            reportCardTypes = reportCardLoader.getReportCardTypes();

            videoUrl = reportCardLoader.getReportCardVideo();
            // With an empty URL nothing is downloaded and the video menu item is hidden.
            if (!videoUrl.isEmpty()) {
                reportCardVideo.setIdMedia(Integer.MAX_VALUE - 1);
                File videoFile = DEFileManager.doCreateDownloadFile(this, reportCardVideo.getFileName(), "video/mp4");
                // A file already on disk skips the download and only sets the path.
                if (!videoFile.exists()) {
                    new DEServiceCallerFileGet(this, videoUrl, videoFile) {
                        @Override
                        public JSONObject getInputServiceParameter() throws Exception {
                            return new JSONObject();
                        }

                        @Override
                        public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject resultServiceData) throws Exception {
                            reportCardVideo.setAbsolutePath(videoFile.getAbsolutePath());
                            // The URL field is read again when the download ends, after any later
                            // load may have changed it. A failed download does not show the item.
                            videoMenuItem.setVisible(serviceResponse.isResponseOk() && !videoUrl.isEmpty());
                        }
                    }.doExecute();
                } else {
                    // The cached file is ready at once, so the item is shown now if the menu
                    // already exists.
                    reportCardVideo.setAbsolutePath(videoFile.getAbsolutePath());
                    if (videoMenuItem != null)
                        videoMenuItem.setVisible(!videoUrl.isEmpty());
                }
            }
            else if (videoMenuItem != null) {
                // Hides the item when this load brings no video URL.
                videoMenuItem.setVisible(false);
            }

            // The no-data text is shown only when the loader returned no time frames; otherwise it
            // is removed from layout with GONE.
            if (reportCardLoader.getTimeFrames().isEmpty()) {
                ((DETextView) findViewById(R.id.reportCardNoDataText)).setVisibility(View.VISIBLE);
            }
            else {
                ((DETextView) findViewById(R.id.reportCardNoDataText)).setVisibility(View.GONE);
            }
        }
        else if (service instanceof DEServiceCallerURLImageGet){
            // The service tag holds the student whose image was fetched; saving it and then
            // notifying the adapter redraws the rows.
            final DEServiceCallerURLImageGet serviceCallerImage = (DEServiceCallerURLImageGet) service;
            final DEStudent student = (DEStudent) serviceCallerImage.getTag();
            student.getImage().saveImage();
            reportCardAdapter.notifyDataSetChanged();
        }
    }
}
