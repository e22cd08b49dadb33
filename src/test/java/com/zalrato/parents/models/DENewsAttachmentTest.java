package com.zalrato.parents.models;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.parents.GatewayRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DENewsAttachmentTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("files.json");

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private DENewsAttachment attachment() throws Exception {
        // DEFileManager gets the activity as its context before any attachment is loaded.
        DEFileManager.setContext(activity);
        String base = gateway.stub.baseAddress() + "files/";
        DENewsAttachment attachment = new DENewsAttachment();
        attachment.load(new JSONObject().put("thumbnail", base + "foto1.jpg").put("mimeType", "image/jpeg").put("image", base + "foto2.jpg"), 15, 3);
        return attachment;
    }

    @Test
    public void thumbnailComesFromMemoryThenStorageThenADownload() throws Exception {
        DENewsAttachment news = attachment();
        ImageView imageView = new ImageView(activity);
        news.putThumbnailInImageView(imageView);
        waitUntil(() -> news.getThumbnail().hasBitmap() && !news.isLoading());
        // The second call finds the bitmap in memory and sets it directly.
        news.putThumbnailInImageView(imageView);
        assertNotNull(imageView.getDrawable());
        // Saving to storage lets the fresh attachment below find the thumbnail without a request.
        news.getThumbnail().saveImage();

        ImageView other = new ImageView(activity);
        attachment().putThumbnailInImageView(other);
        assertNotNull(other.getDrawable());
        // One request in all: the single thumbnail download made for the first attachment.
        assertEquals(1, gateway.stub.calls().size());
    }

    @Test
    public void viewerOpensTheFullImageAfterDownloadingIt() throws Exception {
        DENewsAttachment news = attachment();
        news.showInViewer(activity);
        // While the full image is still downloading, the first call starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitUntil(() -> news.getImage().hasBitmap());
        news.showInViewer(activity);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", viewer.getType());
        // The viewer is handed the stored file of the full image.
        assertEquals("/files/images/newsAttachmentImage15_33.jpg", viewer.getData().getPath());
    }
}
