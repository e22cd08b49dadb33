/*
 * Presents a DENotificationMessages map keyed by message id, plus at most one loading row, as list
 * positions; rows follow the ascending key order of the LongSparseArray. The loading field chooses
 * where the extra row sits. getMessageIndex converts a position to a map index for getItem,
 * getItemId, getItemViewType and getView, so all four agree on which position is the loading row.
 * updateNotification merges a loaded page into the current map and contacts and clears loading,
 * while the setters replace them outright. getView binds every part of a message row on each call
 * and records the row on its message through setView.
 */
package com.zalrato.parents.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEAudioPlayer;
import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DENotificationMessageLoader;
import com.zalrato.parents.models.DENotificationContact;
import com.zalrato.parents.models.DENotificationMessage;
import com.zalrato.parents.models.DENotificationMessageContacts;
import com.zalrato.parents.models.DENotificationMessages;
import com.zalrato.parents.views.DENotificationMessageListView;

/**
 * The rows of a conversation, oldest first, with one loading row at the top (older messages) or
 * at the bottom (newer ones) while a page loads. A tap on a message opens its action dialog; a
 * tap on its text, picture, file or player opens it; a tap on a reply's quote jumps to the
 * answered message. Thumbnails and pictures of the writers download once, reporting to the screen.
 */
public class DENotificationMessageListAdapter extends BaseAdapter {

    /**
     * Where the extra loading row is: none, at position 0, or after the last message.
     */
    private static final int NO_LOADING = 0;
    private static final int PREVIOUS_LOADING = 1;
    private static final int NEXT_LOADING = 2;

    /**
     * The screen that receives taps and download results; also the context rows are inflated from.
     */
    private final DENotificationMessageListView activity;
    private DENotificationMessageContacts notificationContacts;
    private DENotificationMessages notificationMessages = new DENotificationMessages();
    private int loading = NO_LOADING;
    /**
     * Id whose bubble gets the highlight color; defaults to 0 until set.
     */
    private long messageAnsweredIdToGo;

    public DENotificationMessageListAdapter(DENotificationMessageListView activity) {
        this.activity = activity;
        this.notificationContacts = new DENotificationMessageContacts(activity);
    }

    public DENotificationMessageContacts getNotificationContacts() {
        return notificationContacts;
    }

    public void setNotificationContacts(DENotificationMessageContacts notificationContacts) {
        this.notificationContacts = notificationContacts;
        notifyDataSetChanged();
    }

    public DENotificationMessages getNotificationMessages() {
        return notificationMessages;
    }

    public void setNotificationMessages(DENotificationMessages notificationMessages) {
        this.notificationMessages = notificationMessages;
        notifyDataSetChanged();
    }

    /** Adds a loaded page to the rows already there, with its writers. */
    public void updateNotification(DENotificationMessageLoader.DENotification notification) {
        // Contacts are added one by one and messages are put by id, so a message already present
        // is replaced by its loaded copy and every message keeps its place in key order.
        for (DENotificationContact contact : notification.getContacts().getContactList())
            notificationContacts.addContact(contact);
        LongSparseArray<DENotificationMessage> loaded = notification.getMessages().getMessageList();
        for (int i = 0; i < loaded.size(); i++)
            notificationMessages.getMessageList().put(loaded.keyAt(i), loaded.valueAt(i));
        // Clearing loading here removes the loading row in the same refresh that shows the new
        // page.
        loading = NO_LOADING;
        notifyDataSetChanged();
    }

    public void addPreviousLoading() {
        loading = PREVIOUS_LOADING;
        notifyDataSetChanged();
    }

    public void addNextLoading() {
        loading = NEXT_LOADING;
        notifyDataSetChanged();
    }

    public void removeLoading() {
        loading = NO_LOADING;
        notifyDataSetChanged();
    }

    /** Marks the answered message the screen jumps to. */
    public void setMessageAnsweredIdToGo(long messageAnsweredIdToGo) {
        this.messageAnsweredIdToGo = messageAnsweredIdToGo;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 20 messages with a loading row give 21 positions.
        return notificationMessages.getMessageList().size() + (loading == NO_LOADING ? 0 : 1);
    }

    /** The message's index, or -1 for the loading row. */
    private int getMessageIndex(int position) {
        // With the row on top every message shifts down by one: position 0 gives -1 and position 5
        // gives index 4.
        if (loading == PREVIOUS_LOADING)
            return position - 1;
        // With the row at the bottom, or none, positions map one to one and a position past the
        // last message is the loading row. Example: 20 messages and NEXT_LOADING, position 20
        // gives -1.
        return position < notificationMessages.getMessageList().size() ? position : -1;
    }

    @Override
    public Object getItem(int position) {
        int index = getMessageIndex(position);
        return index < 0 ? null : notificationMessages.getMessageList().valueAt(index);
    }

    @Override
    public long getItemId(int position) {
        int index = getMessageIndex(position);
        // Long.MIN_VALUE marks the loading row; message rows use their map key.
        return index < 0 ? Long.MIN_VALUE : notificationMessages.getMessageList().keyAt(index);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the loading row and type 0 a message, so a recycled view is only reused for
        // the same layout.
        return getMessageIndex(position) < 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final DENotificationMessage message = (DENotificationMessage) getItem(position);
        if (message == null)
            return view != null ? view : LayoutInflater.from(activity).inflate(R.layout.row_notification_loading, parent, false);
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.row_notification_message, parent, false);
        // the row now shows this message, no longer the one it showed before
        if (view.getTag() instanceof DENotificationMessage && view.getTag() != message)
            ((DENotificationMessage) view.getTag()).setView(null);
        // The message and its row point at each other; the previous message was unlinked just
        // above, so only one message refers to this view.
        view.setTag(message);
        message.setView(view);

        final String mimeType = message.getMimeType();
        ((LinearLayout) view).setGravity(message.isFromMe() ? Gravity.END : Gravity.START);
        View bubble = view.findViewById(R.id.message_bubble);
        // The highlight wins over the sender color. Example: after setMessageAnsweredIdToGo(42),
        // message 42 is drawn highlighted whether it is mine or not.
        bubble.setBackgroundResource(message.getIdMessage() == messageAnsweredIdToGo ? R.color.message_highlight
                : message.isFromMe() ? R.color.message_mine : R.color.message_other);
        bubble.setOnClickListener(v -> activity.handleTap(message));

        // The sender is looked up by id and by whether it came from a responsible; its picture
        // loads through loadImage with the contact as tag.
        DENotificationContact sender = notificationContacts.getDestinationContact(message.getFromID(), message.isFromResponsible());
        TextView textSender = view.findViewById(R.id.textViewSender);
        textSender.setText(sender.getName());
        // Name and picture of the sender are hidden on my own messages.
        textSender.setVisibility(message.isFromMe() ? View.GONE : View.VISIBLE);
        ImageView imageSender = view.findViewById(R.id.imageViewSender);
        imageSender.setVisibility(message.isFromMe() ? View.GONE : View.VISIBLE);
        loadImage(sender.getImage(), sender.getMediaURL(), sender);
        if (sender.getImage().hasBitmap())
            imageSender.setImageBitmap(sender.getImage().getRoundedShapeBitmapImage());
        else
            imageSender.setImageResource(R.drawable.ic_notification_contact);

        bindAnswered(view, message);

        TextView textMessage = view.findViewById(R.id.textViewMessage);
        textMessage.setText(message.getMessage());
        textMessage.setVisibility(message.getMessage().isEmpty() ? View.GONE : View.VISIBLE);
        // A plain tap on the text goes to handleClickImage like media; a long press opens the same
        // action dialog as the bubble.
        textMessage.setOnClickListener(v -> activity.handleClickImage(message));
        textMessage.setOnLongClickListener(v -> {
            activity.handleTap(message);
            return true;
        });

        // pictures and videos show their thumbnail (a video without one, the video icon)
        boolean isImage = mimeType.equals("image/jpeg") || mimeType.equals("video/mp4");
        ImageView imageMessage = view.findViewById(R.id.imageViewMessage);
        imageMessage.setVisibility(isImage ? View.VISIBLE : View.GONE);
        // The spinner shows only while the message picture's status is EXCECUTING.
        view.findViewById(R.id.progressMessage).setVisibility(message.getImage().getServiceStatus() == DEServiceStatus.EXCECUTING ? View.VISIBLE : View.GONE);
        if (isImage) {
            // Only the thumbnail URL is fetched here; without a bitmap a video gets the tube icon
            // and a picture the image icon.
            loadImage(message.getImage(), message.getThumbnailURL(), message);
            if (message.getImage().hasBitmap())
                imageMessage.setImageBitmap(message.getImage().getBitmapImage());
            else
                imageMessage.setImageResource(mimeType.equals("video/mp4") ? R.drawable.de_tube_grey : R.drawable.ic_view_image_dark);
            imageMessage.setOnClickListener(v -> activity.handleClickImage(message));
        }

        DEAudioPlayer audioPlayer = view.findViewById(R.id.audioPlayer);
        // Any type containing audio shows the player; a tap on it goes to handleClickImage.
        audioPlayer.setVisibility(mimeType.contains("audio") ? View.VISIBLE : View.GONE);
        audioPlayer.setOnClickListener(v -> activity.handleClickImage(message));

        // other files show their name; pictures show the percent of a download here
        DETextView textFile = view.findViewById(R.id.textOriginalFileName);
        // Example: application/pdf shows the file name; image/jpeg, video/mp4, audio types and
        // text/plain do not.
        boolean isFile = !isImage && !mimeType.contains("audio") && !mimeType.equals("text/plain");
        textFile.setText(message.getOriginalFileName());
        textFile.setVisibility(isFile ? View.VISIBLE : View.GONE);
        textFile.setOnClickListener(v -> activity.handleClickImage(message));

        ((TextView) view.findViewById(R.id.textViewWhen)).setText(message.getDate().getDateFormat() + " " + message.getTime().getStringFormatFull());
        return view;
    }

    /** The quote of the answered message, when this message is a reply. */
    private void bindAnswered(View view, final DENotificationMessage message) {
        View answered = view.findViewById(R.id.answered_block);
        // The quote block is hidden for messages that are not replies, which also clears it on a
        // recycled row.
        answered.setVisibility(message.isNotificationMessageAnsweredActive() ? View.VISIBLE : View.GONE);
        if (!message.isNotificationMessageAnsweredActive())
            return;
        // The answered message is looked up in the loaded map by id and is null when it is not
        // loaded; then the name is blank but the quote still shows the text stored on the reply.
        DENotificationMessage original = notificationMessages.getMessageList().get(message.getIdNotificationMessageAnswered());
        TextView name = answered.findViewById(R.id.textViewAnsweredName);
        name.setText(original != null ? notificationContacts.getDestinationContact(original.getFromID(), original.isFromResponsible()).getName() : "");
        String mimeType = message.getMimeTypeAnswered();
        String text = message.getContentsAnswered();
        // Media replies show a fixed label for their type instead of contents; text/plain or an
        // empty type keeps the stored text. Example: audio/ogg shows the audio label,
        // application/pdf the document label.
        if (mimeType.equals("image/jpeg"))
            text = "Imagem";
        else if (mimeType.equals("video/mp4"))
            text = "Vídeo";
        else if (mimeType.contains("audio"))
            text = "Audio";
        else if (!mimeType.equals("text/plain") && !mimeType.isEmpty())
            text = "Documento";
        ((TextView) answered.findViewById(R.id.textViewAnsweredMessage)).setText(text);
        // Uses the picture stored with the reply, else the answered message's own picture, else
        // none; the image view shows only when the chosen picture has a bitmap.
        DEImage image = message.getImageAnswered() != null ? message.getImageAnswered() : original != null ? original.getImage() : null;
        ImageView imageAnswered = answered.findViewById(R.id.imageViewAnsweredRow);
        imageAnswered.setVisibility(image != null && image.hasBitmap() ? View.VISIBLE : View.GONE);
        if (image != null && image.hasBitmap())
            imageAnswered.setImageBitmap(image.getBitmapImage());
        // A tap on the quote asks the screen to load messages from the answered id.
        answered.setOnClickListener(v -> activity.doLoadMessagesFromId(message.getIdNotificationMessageAnswered()));
    }

    /** Reads a picture from storage, else downloads it once; the screen stores it and refreshes. */
    private void loadImage(DEImage image, String url, Object tag) {
        // Returns when a bitmap is there, a load has already begun or ended (any status other than
        // UNKNOWN), or there is no URL, so a row drawn again does not start a second fetch.
        if (image.hasBitmap() || image.getServiceStatus() != DEServiceStatus.UNKNOWN || url.isEmpty())
            return;
        // A picture found in storage is marked COMPLETED at once, so no download starts for it.
        if (image.loadFromSD(600)) {
            image.setServiceStatus(DEServiceStatus.COMPLETED);
            return;
        }
        image.setServiceStatus(DEServiceStatus.EXCECUTING);
        DEServiceCallerURLImageGet imageGet = new DEServiceCallerURLImageGet(activity, image, url);
        // The tag is the owner passed in: the sender contact or the message.
        imageGet.setTag(tag);
        imageGet.doExecute();
    }
}
