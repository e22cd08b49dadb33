/*
 * Opens one attachment for viewing and downloads it first when it is not stored yet. doExecute
 * branches on the mime type: images go through a DEImage with the given prefix and media ID and
 * open in the image viewer. Anything else is saved as a file, named from the prefix, the ID and
 * the URL, and handed to another app through FileProvider. The object is the callback of the
 * download it starts, so onServiceFinish saves and shows the result, and an optional Listener
 * hears when a download starts and finishes; setListener must come before doExecute for the start
 * event to be heard.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;

import java.io.File;

import org.json.JSONObject;

public class DEAttachmentDownloadAndView implements DEServiceCaller.ServiceCallback {
    private final DEImage image;
    private final String mimeType;
    private final String mediaURL;

    private final String imagePrefix;

    private final int idMedia;
    Activity activity;
    /**
     * Null until setListener is called; every use checks for null.
     */
    Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public DEAttachmentDownloadAndView(Activity activity, String mimeType, String mediaURL, int idMedia, String imagePrefix)
    {
        this.mimeType = mimeType;
        this.mediaURL = mediaURL;
        this.imagePrefix = imagePrefix;
        this.activity = activity;
        this.idMedia = idMedia;
        this.image = new DEImage();
    }

    public void doExecute(){
        if(mimeType.contains("image")){
            image.setPrefix(this.imagePrefix);
            this.image.setIdMedia(this.idMedia);
            // A stored image is loaded and shown at once, with no download and no listener events.
            if(image.existsImage()){
                this.image.loadFromSD(2000);
                image.showInImageViewer(activity, BuildConfig.APPLICATION_ID);
            } else {
                DEServiceCallerURLImageGet imageDownload = new DEServiceCallerURLImageGet(activity, this.image, this.mediaURL);
                imageDownload.setServiceCallback(this);
                imageDownload.setTag(this);
                image.setServiceStatus(DEServiceStatus.EXCECUTING);
                imageDownload.doExecute();
                if(listener != null)
                    listener.onStartDownload();
            }
        } else{
            // The last 8 characters of the URL's file name (its last path segment, without any
            // query) become the file-name suffix, or the whole name when shorter. Example: prefix
            // "news", ID 7 and a URL ending "file.pdf" give "newsDownload7file.pdf".
            String urlFileName = Uri.parse(mediaURL).getLastPathSegment();
            int position = Math.max(0, urlFileName.length() - 8);
            String extension = urlFileName.substring(position);
            String fileName = imagePrefix + "Download" + idMedia + extension;
            File file = DEFileManager.doCreateDownloadFile(activity, fileName, mimeType);
            // A file already present under that name opens straight away and is not downloaded
            // again.
            if(file.exists()){
                viewFile(file);
            } else {
                final DEServiceCallerFileGet service = new DEServiceCallerFileGet(activity, mediaURL, file){
                    @Override
                    public JSONObject getInputServiceParameter() throws Exception {
                        return null;
                    }
                    @Override
                    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception { }
                };
                service.setServiceCallback(this);
                service.doExecute();
                if(listener != null)
                    listener.onStartDownload();
            }
        }
    }

    public void viewFile(File file){
        try{
            // The package name is used as the authority, so a FileProvider registered under it
            // must cover the download directory; otherwise getUriForFile throws and the error is
            // only printed.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
            openFileIntent.setDataAndType(uri,mimeType);
            // Lets the chosen app read the content URI without needing storage permission of its
            // own.
            openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(openFileIntent, activity.getResources().getString(R.string.open_file)));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        // Only successful responses save or show anything. The listener hears about the finish
        // before the file is saved or shown, and also when the download failed.
        if(caller.getServiceResponse().isResponseOk()){
            if(caller instanceof DEServiceCallerURLImageGet){
                if(listener != null)
                    listener.onFinishDownload();
                this.image.saveImage();
                image.showInImageViewer(activity, BuildConfig.APPLICATION_ID);
            }else if(caller instanceof DEServiceCallerFileGet){
                if(listener != null)
                    listener.onFinishDownload();
                viewFile(((DEServiceCallerFileGet) caller).getDownloadedFile().getFile());
            }
        }else if(listener != null){
            listener.onFinishDownload();
        }
    }
    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        // A download that timed out has finished too.
        if(listener != null)
            listener.onFinishDownload();
    }

    /**
     * An abstract class rather than an interface, so listeners subclass it and must implement both
     * methods.
     */
    public static abstract class Listener {
        public abstract void onStartDownload();
        public abstract void onFinishDownload();
    }
}
