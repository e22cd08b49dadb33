package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEAlbum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class DEAlbumListViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("files.json");

    /**
     * Set by open() or by the second test, and read by the tests and their wait conditions.
     */
    private ListView list;

    private DEAlbumListView open() {
        String base = gateway.stub.baseAddress() + "files/";
        // Only three of the four entries are listed; the cover, cardapio.jpg, is expected to be
        // left out and never fetched.
        String files = "[{\"isCoverPageImage\": true, \"mimeType\": \"image/jpeg\", \"thumbnailURL\": \"" + base + "cardapio.jpg\", \"mediaURL\": \"" + base + "cardapio.jpg\"},"
                + "{\"isCoverPageImage\": false, \"mimeType\": \"image/jpeg\", \"thumbnailURL\": \"" + base + "foto1.jpg\", \"mediaURL\": \"" + base + "foto1.jpg\"},"
                + "{\"isCoverPageImage\": false, \"mimeType\": \"image/jpeg\", \"thumbnailURL\": \"" + base + "foto2.jpg\", \"mediaURL\": \"" + base + "foto2.jpg\"},"
                + "{\"isCoverPageImage\": false, \"mimeType\": \"video/mp4\", \"thumbnailURL\": \"" + base + "aluno.jpg\", \"mediaURL\": \"" + base + "passeio.mp4\"}]";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DEAlbumListView.class)
                .putExtra("albumFiles", files).putExtra("postTitle", "Passeio ao zoológico");
        DEAlbumListView view = Robolectric.buildActivity(DEAlbumListView.class, intent).setup().get();
        list = view.findViewById(R.id.album_list);
        // The wait covers rows, gateway requests and drawables, so each test starts from a list
        // that has stopped loading.
        waitUntil(() -> list.getChildCount() == 3 && gateway.stub.calls().size() == 5
                && IntStream.range(0, 3).allMatch(i -> ((ImageView) list.getChildAt(i).findViewById(R.id.album_thumbnail)).getDrawable() != null));
        return view;
    }

    @Test
    public void showsEveryMediaButTheCoverWithItsThumbnail() {
        DEAlbumListView view = open();
        assertEquals("Passeio ao zoológico", view.getTitle().toString());
        for (int i = 0; i < 3; i++)
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.album_thumbnail)).getDrawable());
        assertEquals(0, gateway.stub.calls().stream().filter(c -> c.path.endsWith("cardapio.jpg")).count());
    }

    @Test
    public void aPictureWithoutThumbnailShowsThePictureInItsRow() {
        // as the timeline's album posts carry pictures
        String files = "[{\"mimeType\": \"image/jpeg\", \"thumbnailURL\": \"\", \"mediaURL\": \"" + gateway.stub.baseAddress() + "files/foto1.jpg\"}]";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DEAlbumListView.class).putExtra("albumFiles", files);
        list = Robolectric.buildActivity(DEAlbumListView.class, intent).setup().get().findViewById(R.id.album_list);
        waitUntil(() -> list.getChildCount() == 1 && ((ImageView) list.getChildAt(0).findViewById(R.id.album_thumbnail)).getDrawable() != null);
    }

    @Test
    public void tappingAPictureOpensTheImageViewer() {
        DEAlbumListView view = open();
        // the picture itself, besides its thumbnail
        waitUntil(() -> ((DEAlbum) list.getItemAtPosition(1)).getImage().hasBitmap());
        // Row 1 is the second picture, foto2.jpg, since the cover has no row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent image = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        assertTrue(image.getData().getPath().startsWith("/files/images/albumImage"));
    }

    @Test
    public void tappingAVideoDownloadsItOnceAndPlaysIt() {
        DEAlbumListView view = open();
        // Row 2 is the video; tapping it starts its download instead of an activity right away.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // A freshly built row from the adapter shows the downloading indicator while the video
        // loads, so that state is read from the item, not from a reused view.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.album_downloading).getVisibility());
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent video = shadowOf(view).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.album_downloading).getVisibility());

        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(video.getData(), shadowOf(view).getNextStartedActivity().getData());
        assertEquals(1, gateway.stub.calls().stream().filter(c -> c.path.endsWith("passeio.mp4")).count());
    }
}
