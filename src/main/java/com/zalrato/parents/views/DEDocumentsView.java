/*
 * Lists the user's documents and opens one when its row is tapped. onResume starts a
 * DEDocumentsLoader with this activity; onServiceFinish then replaces the document list with the
 * loader's result and redraws, so the list refreshes on each return to the screen. A tap first
 * starts a DEDocumentRecordView for the document, then chooses by mime type. Plain text opens in
 * DETextDocumentView and "html/link" opens in DEWebView. Any other type is treated as a file: it
 * is downloaded once to a named file and opened as a PDF or, for every other type, as an image.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEDocumentRecordView;
import com.zalrato.parents.controlers.DEDocumentsLoader;
import com.zalrato.parents.models.DEDocument;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DEDocumentsView extends AppCompatActivity implements DEServiceCaller.ServiceCallback{

    /**
     * First tries a FileProvider content URI with a read grant. If no app handles PDFs, it offers
     * the same content URI through a chooser; a file that getUriForFile rejects is only reported,
     * since a file URI would be refused.
     */
    public static void openPDF(Context context, File file){
        Intent i = new Intent(Intent.ACTION_VIEW);
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
            i.setDataAndType(uri, "application/pdf");
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(i);
        } catch (Exception e) {
            // getData is null only when getUriForFile threw before setDataAndType ran; then there
            // is no URI to offer, so the error is reported and nothing opens. Otherwise
            // startActivity was what failed, and the chooser is tried instead.
            if (i.getData() == null) {
                new DEBug("DEDocumentsView", "openPDF", e).doReportBug();
                return;
            }
            context.startActivity(Intent.createChooser(i, context.getString(R.string.open_pdf)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Up reports RESULT_CANCELED to any caller that started this activity for a
                    // result, then closes it.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
            }
        }catch(Exception e){
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return true;
    }

    /**
     * Replaced as a whole in onServiceFinish, not changed in place; the adapter reads this field
     * on every call, so it sees the new list.
     */
    ArrayList<DEDocument> documents = new ArrayList<>();
    BaseAdapter documentsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return documents.size();
        }

        @Override
        public Object getItem(int i) {
            return documents.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item ID, so an ID belongs to a row slot rather than to a
            // document.
            return i;
        }

        private void openText(DEDocument document){
            Intent intent = new Intent(getApplicationContext(), DETextDocumentView.class);
            intent.putExtra("textContent", document.getDocumentText());
            startActivity(intent);
        }

        @Override
        public View getView(int i, View view, final ViewGroup viewGroup) {
            final Context context = viewGroup.getContext();
            // A recycled row is reused, and only a null one is inflated.
            if (view == null) {
                final LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                if (inflater != null) {
                    view = inflater.inflate(R.layout.row_document, viewGroup, false);
                }
            }
            if (view != null) {
                DEDocument document = (DEDocument)getItem(i);
                DETextView desc = view.findViewById(R.id.document_title);
                View highlight = view.findViewById(R.id.highlight);
                desc.setText(document.getTitle());
                // The highlight marker shows only for documents not yet read.
                highlight.setVisibility(document.isRead() ? View.GONE : View.VISIBLE);
                // The document is kept as the row's tag, so the click handler reads the document
                // now bound to the clicked row even after the row was recycled for another
                // position.
                view.setTag(document);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final DEDocument document = (DEDocument)view.getTag();
                    DEDocumentRecordView documentRecordView = new DEDocumentRecordView((Activity)view.getContext(), document);
                    // The record call starts before anything opens, for every mime type.
                    documentRecordView.doExecute();
                    // getMimeType must not be null, because a switch on a null string throws
                    // NullPointerException.
                    switch (document.getMimeType()){
                        case "text/plain":
                            openText(document);
                            break;
                        case "html/link":
                            String link = document.getDocumentLink();
                            Intent webView = new Intent();
                            webView.setClass(DEDocumentsView.this, DEWebView.class);
                            webView.putExtra("urlToOpen", link);
                            webView.putExtra("urlTitle", document.getTitle());
                            startActivity(webView);
                            break;
                        default:
                            String filename = document.getFileName();
                            String url = document.getDocumentURL();
                            // The document's file name fixes the download path, so a file already
                            // there is opened without downloading again.
                            final File file = DEFileManager.doCreateDownloadFile(view.getContext(), filename, document.getMimeType());
                            final String mimeType = document.getMimeType();
                            if(file.exists()){
                                // Any mime type containing "pdf" opens through openPDF; every
                                // other type here is loaded as an image, passing 2000 to
                                // loadImageIfExists.
                                if(mimeType.contains("pdf")){
                                    openPDF(view.getContext(), file);
                                } else{
                                    DEImage downloadedFile = new DEImage();
                                    downloadedFile.loadImageIfExists(file, 2000);
                                    downloadedFile.showInImageViewer((Activity) view.getContext(), BuildConfig.APPLICATION_ID);
                                }
                            } else{
                                // Shown before the download starts.
                                Toast.makeText(view.getContext(), R.string.msg_downloading_file, Toast.LENGTH_SHORT).show();
                                new DEServiceCallerFileGet((Activity)view.getContext(), url, file){
                                    @Override
                                    public JSONObject getInputServiceParameter() throws Exception {
                                        return null;
                                    }
                                    @Override
                                    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
                                        // Makes the same PDF-or-image choice as for a file already
                                        // present, using the mime type captured when the row was
                                        // clicked.
                                        if(mimeType.contains("pdf")){
                                            openPDF(activity, getDownloadedFile().getFile());
                                        } else{
                                            DEImage downloadedFile = new DEImage();
                                            downloadedFile.loadImageIfExists(file, 2000);
                                            downloadedFile.showInImageViewer(activity, BuildConfig.APPLICATION_ID);
                                        }
                                    }
                                }.doExecute();
                            }
                            break;
                    }
                }
            });
            return view;
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initList must run after setContentView so that findViewById can find documents_list.
        setContentView(R.layout.view_documents);
        this.initList();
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
    protected void onResume() {
        super.onResume();
        // A new loader runs on every resume, including the first one after onCreate, so the list
        // refreshes whenever the screen comes back to the front.
        DEDocumentsLoader loader = new DEDocumentsLoader(this);
        loader.doExecute();
    }

    private void initList() {
        ListView lista = findViewById(R.id.documents_list);
        lista.setAdapter(documentsAdapter);
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {

    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        // Only loader results are handled; any other caller reporting to this activity is ignored.
        if(caller instanceof DEDocumentsLoader){
            documents = ((DEDocumentsLoader) caller).getDocuments();
            documentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {

    }
}
