/*
 * Reads an author's name and photo URL from JSON and draws the photo through the shared
 * DEPost.putImage logic.
 */
package com.zalrato.parents.models;

import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;

import org.json.JSONException;
import org.json.JSONObject;

/** Who wrote a post: name and photo. */
public class DEPostAuthor {

    private String name = "";
    private String imageURL = "";
    private final DEImage image = new DEImage();

    public void load(JSONObject json) throws JSONException {
        JSONSafe safe = new JSONSafe(json);
        name = safe.getString("name");
        imageURL = safe.getString("imageURL");
        image.setPrefix("DEPostAuthor");
        // The photo is keyed by the author's id, so its key does not depend on which post carries
        // it.
        image.setIdMedia(json.optLong("idAuthor"));
    }

    public String getName() {
        return name;
    }

    public void putImageInView(ImageView imageView) {
        DEPost.putImage(image, imageView, imageURL);
    }
}
