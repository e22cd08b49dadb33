/*
 * Draws one row per contact from a list that setContacts replaces as a whole by keeping the
 * reference it is given. getView fills the texts and starts a picture download lazily, the first
 * time a row needs that picture. The DEImage's service status guards the download, so a row drawn
 * again while it runs does not start a second one. isStudentLogin is fixed at construction and
 * only chooses the subtitle text.
 */
package com.zalrato.parents.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DENotificationContact;

import java.util.ArrayList;

/**
 * The rows of the channel list: picture, name, subtitle and unread count. Pictures not in the
 * cache download once, reporting to the Activity, which caches them and refreshes the list.
 */
public class DENotificationContactListAdapter extends BaseAdapter {

    private final Activity activity;
    private final boolean isStudentLogin;
    private ArrayList<DENotificationContact> contacts = new ArrayList<>();

    public DENotificationContactListAdapter(Activity activity, boolean isStudentLogin) {
        this.activity = activity;
        this.isStudentLogin = isStudentLogin;
    }

    public void setContacts(ArrayList<DENotificationContact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.row_notification_contact, parent, false);
        DENotificationContact contact = contacts.get(position);
        ((TextView) view.findViewById(R.id.textViewName)).setText(contact.getListMainTitle());
        TextView subTitle = view.findViewById(R.id.textViewSubTitle);
        subTitle.setText(contact.getListSubTitle(isStudentLogin));
        // The subtitle is hidden when the contact gives an empty text for the current login.
        subTitle.setVisibility(subTitle.getText().length() > 0 ? View.VISIBLE : View.GONE);
        TextView unread = view.findViewById(R.id.textViewUnread);
        // The count is always set but shown only when above zero.
        unread.setText(String.valueOf(contact.getUnreadCount()));
        unread.setVisibility(contact.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        DEImage image = contact.getImage();
        // Starts a download only when there is no bitmap, no load has begun (status UNKNOWN) and a
        // URL exists; the contact is attached as the call's tag.
        if (!image.hasBitmap() && image.getServiceStatus() == DEServiceStatus.UNKNOWN && !contact.getMediaURL().isEmpty()) {
            image.setServiceStatus(DEServiceStatus.EXCECUTING);
            DEServiceCallerURLImageGet imageGet = new DEServiceCallerURLImageGet(activity, image, contact.getMediaURL());
            imageGet.setTag(contact);
            imageGet.doExecute();
        }
        ImageView imageContact = view.findViewById(R.id.imageViewContact);
        // Draws the rounded bitmap once present, else the default contact icon, which also
        // replaces a recycled row's picture.
        if (image.hasBitmap())
            imageContact.setImageBitmap(image.getRoundedShapeBitmapImage());
        else
            imageContact.setImageResource(R.drawable.ic_notification_contact);
        return view;
    }
}
