/*
 * Describes a followed timeline built from a post's timeline fields and draws its image into a
 * view through DEPost.putImage.
 */
package com.zalrato.parents.models;

import android.widget.ImageView;

import com.zalrato.common.file.DEImage;

/** A timeline the user follows (a class, the school...): its name and image. */
public class DETimeline {

    private long idTimeline;
    private String name = "";
    private String imageURL = "";
    private final DEImage image = new DEImage();

    /**
     * Copies the id, name and image URL from the post and keys the image by the "DETimelineImage"
     * prefix and the timeline id, so every timeline built from posts of one timeline shares the
     * same image key.
     */
    public static DETimeline fromPost(DEPost post) {
        DETimeline timeline = new DETimeline();
        timeline.idTimeline = post.getIdTimeline();
        timeline.name = post.getTimelineName();
        timeline.imageURL = post.getTimelineImageURL();
        timeline.image.setPrefix("DETimelineImage");
        timeline.image.setIdMedia(post.getIdTimeline());
        return timeline;
    }

    public long getIdTimeline() {
        return idTimeline;
    }

    public String getName() {
        return name;
    }

    public void putTimelineImageInView(ImageView imageView) {
        DEPost.putImage(image, imageView, imageURL);
    }
}
