/*
 * Holds one album entry's URLs and mime type, and derives two DEImage handles from them. Setting a
 * URL also gives the matching image a prefix and a numeric media id computed from that URL.
 * Because the ids come only from the URL strings, equal URLs always yield the same id.
 */
package com.zalrato.parents.models;

import android.net.Uri;

import com.zalrato.common.file.DEImage;

/** One picture or video of an album: its thumbnail, its full image and where the media is. */
public class DEAlbum {

    private String thumbnailURL = "";
    private String mediaURL = "";
    private String mimeType = "";
    private boolean coverPageImage;
    private boolean downloadingVideo;
    private final DEImage thumbnail = new DEImage();
    private final DEImage image = new DEImage();

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
        thumbnail.setPrefix("albumThumbnail");
        // The mask clears the sign bit of the hash so the id is never negative; a hashCode of -5
        // becomes -5 & 0x7fffffff = 2147483643.
        thumbnail.setIdMedia(thumbnailURL.hashCode() & 0x7fffffffL);
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
        image.setPrefix("albumImage");
        // Same derivation as the thumbnail but under its own prefix, so the thumbnail and the full
        // image stay apart even when both URLs are equal.
        image.setIdMedia(mediaURL.hashCode() & 0x7fffffffL);
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setCoverPageImage(boolean coverPageImage) {
        this.coverPageImage = coverPageImage;
    }

    public void setDownloadingVideo(boolean downloadingVideo) {
        this.downloadingVideo = downloadingVideo;
    }

    public boolean isDownloadingVideo() {
        return downloadingVideo;
    }

    /** The media's own name, the last segment of its URL. */
    public String getFileName() {
        // Returns null when the URL has no path segment, as with an empty mediaURL.
        return Uri.parse(mediaURL).getLastPathSegment();
    }

    public DEImage getThumbnail() {
        return thumbnail;
    }

    /** The full image, for the viewer. */
    public DEImage getImage() {
        return image;
    }
}
