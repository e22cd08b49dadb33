/*
 * Holds one news attachment's full image and its thumbnail, each as a DEImage, and fetches their
 * bitmaps only when needed. load fills the URLs and mime type from JSON and gives both images a
 * cache prefix built from the news and attachment IDs, so it must run before the show methods.
 * showInViewer and putThumbnailInImageView each try a bitmap already in memory, then a copy read
 * from storage, then a download. The download starts only while the image's service status is
 * still UNKNOWN, and setting EXCECUTING first keeps a repeated call from starting a second one;
 * isLoading reports that state for either image.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.BuildConfig;

import org.json.JSONObject;

public class DENewsAttachment {
    private final DEImage image = new DEImage();
    public DEImage getImage() {
        return image;
    }
    private String imageUrl;

    private String mimeType;

    private String thumbnailUrl;

    private final DEImage thumbnail = new DEImage();
    public DEImage getThumbnail() {
        return thumbnail;
    }

    public final void load(JSONObject jsonObject, final long newsID, final int attachmentID) throws Exception
    {
       JSONSafe json = new JSONSafe(jsonObject);
       thumbnailUrl = json.getString("thumbnail");
       mimeType = json.getString("mimeType");
       imageUrl = json.getString("image");
       // Example: news 12 and attachment 3 give the prefix "newsAttachmentImage12_3" here and
       // "newsAttachmentThumbnail12_3" for the thumbnail, so the two never share a cache name.
       image.setPrefix(String.format("newsAttachmentImage%d_%d", newsID, attachmentID));
       image.setIdMedia(attachmentID);
       thumbnail.setPrefix(String.format("newsAttachmentThumbnail%d_%d", newsID, attachmentID));
       thumbnail.setIdMedia(attachmentID);
    }

    public void showInViewer(final Activity _activity){
        if(this.image.hasBitmap()){
            this.image.showInImageViewer(_activity, BuildConfig.APPLICATION_ID);
        }else if(this.image.loadFromSD(2000)){
            this.image.showInImageViewer(_activity, BuildConfig.APPLICATION_ID);
        }else if (this.image.getServiceStatus() == DEServiceStatus.UNKNOWN && !this.imageUrl.isEmpty()){
            DEServiceCallerURLImageGet imageDownload = new DEServiceCallerURLImageGet(_activity, this.image, this.imageUrl);
            this.image.setServiceStatus(DEServiceStatus.EXCECUTING);
            imageDownload.setTag(this);
            imageDownload.doExecute();
        }
    }

    public boolean isLoading(){
        return this.image.getServiceStatus() == DEServiceStatus.EXCECUTING || this.thumbnail.getServiceStatus() == DEServiceStatus.EXCECUTING;
    }

    public void putThumbnailInImageView(ImageView imageView) {
        if(this.thumbnail.hasBitmap()){
            imageView.setImageBitmap(this.thumbnail.getBitmapImage());
        } else if(this.thumbnail.loadFromSD(200)){
            imageView.setImageBitmap(this.thumbnail.getBitmapImage());
        } else if (this.thumbnail.getServiceStatus() == DEServiceStatus.UNKNOWN && !this.thumbnailUrl.isEmpty()){
            // Precondition: the ImageView's context must be an Activity, or this cast throws
            // ClassCastException.
            Activity activity = (Activity)imageView.getContext();
            DEServiceCallerURLImageGet imageDownload = new DEServiceCallerURLImageGet(activity, this.thumbnail, this.thumbnailUrl);
            this.thumbnail.setServiceStatus(DEServiceStatus.EXCECUTING);
            imageDownload.setTag(this);
            imageDownload.doExecute();
        }
    }
}
