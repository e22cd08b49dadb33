/*
 * Holds albums in insertion order and starts their picture loads as each album is added, not when
 * rows are drawn. addAlbumList tries storage first through loadImage and downloads only when that
 * fails. The DEImage objects are handed to the download, so once the Activity refreshes the list,
 * getView finds the bitmaps on those same albums. Rows are recycled, so getView sets every view it
 * touches on each call.
 */
package com.zalrato.parents.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEAlbum;

import java.util.ArrayList;

/**
 * The rows of an album: each shows its thumbnail, else its picture, and a video row shows
 * when it is downloading.
 * Pictures missing from storage are downloaded once, reporting to the Activity, which stores
 * them and refreshes the list.
 */
public class DEAlbumListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<DEAlbum> albums = new ArrayList<>();

    public DEAlbumListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void addAlbumList(DEAlbum album) {
        albums.add(album);
        loadImage(album.getThumbnail(), album.getThumbnailURL());
        // Videos load only their thumbnail; the full picture is loaded for every other media type.
        if (!album.getMimeType().contains("video"))
            loadImage(album.getImage(), album.getMediaURL());
        notifyDataSetChanged();
    }

    /**
     * Returns when storage already had the picture or there is no URL; otherwise marks the image
     * as executing and starts a download for it.
     */
    private void loadImage(DEImage image, String url) {
        if (image.loadFromSD(2000) || url.isEmpty())
            return;
        image.setServiceStatus(DEServiceStatus.EXCECUTING);
        new DEServiceCallerURLImageGet(activity, image, url).doExecute();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which stay stable because albums are only appended.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_album, parent, false);
        DEAlbum album = albums.get(position);
        ImageView thumbnail = view.findViewById(R.id.album_thumbnail);
        // Falls back from thumbnail to full picture to an empty view, clearing any bitmap left by
        // a recycled row.
        if (album.getThumbnail().hasBitmap())
            thumbnail.setImageBitmap(album.getThumbnail().getBitmapImage());
        else if (album.getImage().hasBitmap())
            thumbnail.setImageBitmap(album.getImage().getBitmapImage());
        else
            thumbnail.setImageDrawable(null);
        view.findViewById(R.id.album_video).setVisibility(album.getMimeType().contains("video") ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.album_downloading).setVisibility(album.isDownloadingVideo() ? View.VISIBLE : View.GONE);
        return view;
    }
}
