/*
 * Shows one conversation with a contact as a scrolling list and lets the user reply with text, a
 * picked image, video or file, or a held-down audio recording. Messages arrive in pages from
 * DENotificationMessageLoader: a full load at start, older pages when the list reaches the top,
 * and newer ones after a text send or a push. Every service caller reports back through
 * onServiceStart, onServiceCancel and onServiceFinish, and each of these branches on the caller's
 * class. Outgoing media is shown at once under the fixed key newNotificationId and moved to its
 * server id when posting succeeds. Video, file and audio go through a chain of upload URLs, then
 * file transfer, then post. messageAnswered holds the message a reply quotes and is cleared after
 * each send.
 */
package com.zalrato.parents.views;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.adapters.DEActionsAdapter;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionProgressObserver;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileSet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEAudioRecorder;
import com.zalrato.common.views.DEAudioPlayer;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.adapters.DENotificationMessageListAdapter;
import com.zalrato.parents.controlers.DEGetUploadURLs;
import com.zalrato.parents.controlers.DENotificationAttachmentLoader;
import com.zalrato.parents.controlers.DENotificationFilePost;
import com.zalrato.parents.controlers.DENotificationImagePost;
import com.zalrato.parents.controlers.DENotificationMessageLoader;
import com.zalrato.parents.controlers.DENotificationMessagePost;
import com.zalrato.parents.controlers.DENotificationReadConfirmation;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;
import com.zalrato.parents.models.DENotificationContact;
import com.zalrato.parents.models.DENotificationMessage;
import com.zalrato.parents.models.DENotificationMessageContacts;
import com.zalrato.parents.models.DENotificationMessages;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

//################################################################################################################
//################################################################################################################
public class DENotificationMessageListView extends DEImagePickActivity implements DEServiceCaller.ServiceCallback,
                                                                                  DEPushCallback, AdapterView.OnItemClickListener, View.OnClickListener,
                                                                                  AbsListView.OnScrollListener {
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static final String DESTINATION_CONTACT_ID_TAG = "destination.contact.id.tag";
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static final long newNotificationId = 9223372036854765807L;
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private DENotificationMessageListAdapter messageAdapter;
	/**
	 * Backed by messageAdapter. The code passes indexes of the adapter's LongSparseArray straight
	 * to setSelection, so list positions and array indexes are treated as the same.
	 */
	private ListView listViewMessages;
	private EditText textNotification;
	private ImageButton buttonSendNotification;
	/**
	 * Read from the "enable.send" intent extra. After each successful load the footer with the
	 * composer is shown only when this is true.
	 */
	private boolean enableSend;
	/**
	 * Read from the "enable.send.audio" intent extra. It decides whether the record button appears
	 * after a load and in the text watcher when the field is empty.
	 */
	private boolean enableSendAudio;
	/**
	 * Read from the "isStudentLogin" extra and passed to getListSubTitle, so the header subtitle
	 * can differ by login type.
	 */
	private boolean isStudentLogin;
	/**
	 * Shared by the touch listener, startRecording, endRecording and cancelRecording. Its status
	 * value decides whether a stop, an upload or only a cancel toast happens.
	 */
	private DEAudioRecorder recorder;
	/**
	 * Request code passed to requestPermissions on touch-down and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
	/**
	 * Created non-cancelable in doInitControls. It is shown for full loads and text posts,
	 * dismissed at the start of every onServiceFinish and onServiceCancel, and dismissed before
	 * state is saved.
	 */
	private ProgressDialog progressDialog;
	private DENotificationContact destinationContact;
	/**
	 * Id of a quoted message that doLoadMessagesFromId is fetching. 0 means none. onServiceFinish
	 * scrolls to it when the page arrives and then resets it to 0.
	 */
	private Long loadFromAnsweredMessage = 0L;
	/**
	 * Set together with loadNext by doLoadMessages. The loader callbacks read both to choose
	 * between a spinner row and the dialog, where to scroll, and whether to confirm reading.
	 */
	private Boolean loadPrevious;
	private Boolean loadNext;
	/**
	 * Set to true when an older-page load comes back empty, which stops onScroll from asking
	 * again. doSearch and a restored state are the only places that reset it.
	 */
	private Boolean noPreviousMessages;
	private Boolean hasFeatureIndeterminateProgress;
	/**
	 * Composer bar. It stays hidden until a successful load with enableSend, and it is hidden
	 * again when the search bar opens.
	 */
	private View footer;
	/**
	 * Custom toolbar content with the contact's name, subtitle and picture. It is inflated without
	 * a parent and added to the toolbar later in doInitControls.
	 */
	private ViewGroup actionBarLayout;
	private TextView textViewName;
	private TextView textViewSubTitle;
	private ImageButton buttonRecordAudio;
	private ImageButton buttonCamera;
	/**
	 * Shown in place of the camera button and text field while the record button is held.
	 */
	private LinearLayout recordProgress;
	/**
	 * Shown while the finger drags outside the record button during a hold.
	 */
	private FrameLayout cancelLayer;
	private DENotificationReadConfirmation readConfirmation;
	private DENotificationMessageLoader messageLoader;
	private DENotificationImagePost imagePost;
	private DENotificationMessagePost messagePost;
	private DESearchButton searchBar;
	/**
	 * Starts from the stored "acceptRecordAudio" preference. onRequestPermissionsResult updates it
	 * and writes it back.
	 */
	private boolean permissionToRecordAccepted = false;
	private final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
	/**
	 * Set by setMessageAnswered from the tap menu. The next outgoing text, image, video, file or
	 * audio copies its fields as the quoted part, then it is set back to null and the quote panel
	 * is hidden.
	 */
	private DENotificationMessage messageAnswered = null;
	//######################################################################################################################################################################
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// The window feature is requested before setContentView, because Android rejects
			// feature requests once content has been added.
			hasFeatureIndeterminateProgress = requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.view_notification_message_list);
			DEFileManager.setContext(this);

			// Callers and the adapter are created first because doInitControls binds
			// listViewMessages to messageAdapter. doLoadSavedInstance then writes into views that
			// doInitControls has looked up, so the order of these three calls matters.
			doInitFragments();
			doInitControls();
			doLoadSavedInstance(savedInstanceState);
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onCreate", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}
	//######################################################################################################################################################################
	@Override
	protected void onResume() {
		try {
			// Registers this screen as the target for push callbacks while it is in the
			// foreground. onPause clears the registration.
			DEMessagingService.currentReceiver = this;

			// Only creates callers that are still null, so a request already running keeps its
			// instance and state.
			doInitFragments();

			// If a full load or a text post was still running when the screen came back, its
			// dialog is shown again. Paging loads show a spinner row instead, so no dialog appears
			// for them.
			if (messageLoader.isExecuting()) {
				if (!loadPrevious && !loadNext) {
					progressDialog.setMessage(getString(R.string.msg_notification_loading));
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
			} else if (messagePost.isExecuting()) {
				progressDialog.setMessage(getString(R.string.msg_notification_saving));
				if (!progressDialog.isShowing()) { progressDialog.show(); }
			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onResume", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		// super.onResume runs after the dialog work. onPushNotification also calls this method
		// directly to redo that work.
		super.onResume();
	}
	//######################################################################################################################################################################
	@Override
	protected void onPause() {
		super.onPause();

		// If on background, don't run onPush
		if (DEMessagingService.currentReceiver == this) {
			DEMessagingService.currentReceiver = null;
		}
	}
	//######################################################################################################################################################################
	@Override
	public void onPushNotification(RemoteMessage remoteMessage) {
		// The data payload's "command" entry must parse as a decimal integer. Only
		// COMMAND_NOTIFICATION leads to any action.
		final int command = Integer.parseInt(remoteMessage.getData().get("command"));
		if (command == DEMessagingService.COMMAND_NOTIFICATION) {
			// The refresh touches views, so it runs on the UI thread. It first repeats the
			// onResume work and then loads messages newer than the last one shown.
			runOnUiThread(new Runnable() {
				public void run() {
					DENotificationMessageListView.this.onResume();
					try {
						doLoadMessages(false, true);
					} catch (Exception ex) {
						new DEBug(getClass().getSimpleName(), "onPushNotification", ex).doReportBug();
						DEWindowHelper.showDialogUnexpectedError(DENotificationMessageListView.this, ex);
					}
				}
			});
		}
	}
	//######################################################################################################################################################################
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.menu_notification, menu);
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		return super.onCreateOptionsMenu(menu);
	}
	//######################################################################################################################################################################
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			final int id = item.getItemId();
			switch (id) {
				case R.id.menu_search:
					// The search button toggles the search bar. Opening it hides the composer.
					// Closing it runs doSearch with an empty term, which empties the list and
					// reloads the whole conversation.
					if (searchBar.getVisibility() == View.GONE) {
						footer.setVisibility(View.GONE);
						searchBar.setVisibility(View.VISIBLE);
						searchBar.activateSearch();
					} else {
						doSearch("");
						searchBar.setVisibility(View.GONE);
					}
					break;
				case android.R.id.home:
					this.onBackPressed();
					break;
			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		return super.onOptionsItemSelected(item);
	}
	private String getTextLink(String text) {
		final String[] stringArray = text.split("\\s+");
		for (String s : stringArray) {
			try {
				if (s.contains("www") && !s.contains("http")) {
					s = "http://" + s;
				}
				final URL url = new URL(s);
				return url.toString();
			} catch (final MalformedURLException ignored) {}
		}
		return "";
	}
	/**
	 * Works the link out again from the full text and opens it with ACTION_VIEW. handleClickImage
	 * checks beforehand that a link exists.
	 */
	private void openMessageLink(String text) {
		final String newText = getTextLink(text);
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newText));
		startActivity(browserIntent);
	}
	//######################################################################################################################################################################
	public void handleClickImage(DENotificationMessage notificationMessage) {
		if (notificationMessage != null) {
			try {
				if (notificationMessage.getMimeType().equals("image/jpeg")) {
					loadOriginalImage(notificationMessage);
				} else if (notificationMessage.getMimeType().equals("video/mp4")) {
					// A video row whose image is not a DEVideo has no local copy to play, so it
					// goes straight to download.
					if (!(notificationMessage.getImage() instanceof DEVideo)) {
						this.downloadFile(notificationMessage);
						return;
					}
					final DEVideo video = (DEVideo) notificationMessage.getImage();
					// A video with a Uri, as on a video this device just picked, plays directly.
					// Only a positive media id from the message replaces the video's own id.
					if (video.getUri() != null) {
						if (notificationMessage.getIdMedia() > 0) {
							video.setIdMedia(notificationMessage.getIdMedia());
						}
						video.showInVideoViewer(this, BuildConfig.APPLICATION_ID);
						return;
					}
					// Otherwise the media id decides the file path. The video is played only if
					// that file already exists, and downloaded if not.
					video.setIdMedia(notificationMessage.getIdMedia());
					final String videoPath = video.getAbsolutePath();
					if (videoPath != null && new File(videoPath).exists()) {
						video.showInVideoViewer(this, BuildConfig.APPLICATION_ID);
						return;
					}
					this.downloadFile(notificationMessage);
				} else if (notificationMessage.getMimeType().equals("text/plain")) {
					final String link = getTextLink(notificationMessage.getMessage());
					if (link.equals("")) {
						return;
					}
					this.openMessageLink(notificationMessage.getMessage());
					return;
				} else {
					this.downloadFile(notificationMessage);
				}
			} catch (final Exception ex) {
				new DEBug(getClass().getSimpleName(), "onItemClick", ex).doReportBug();
				DEWindowHelper.showDialogUnexpectedError(this, ex);
			}
		}
	}
	/**
	 * Builds a separate DEImage with the thumbnail's prefix and media id for the full-size
	 * picture. A stored copy is tried first with loadFromSD(2000). If nothing is stored, or the
	 * load fails, the picture is fetched from the message's media URL.
	 */
	private void loadOriginalImage(final DENotificationMessage notificationMessage) {
		final DEImage image = notificationMessage.getImage();
		if (image != null) {
			final DEImage highResolutionImage = new DEImage();
			highResolutionImage.setPrefix(image.getPrefix());
			highResolutionImage.setIdMedia(image.getIdMedia());
			if (image.existsImage()) {
				if (!highResolutionImage.loadFromSD(2000)) {
					final DEServiceCallerURLImageGet imageGet = new DEServiceCallerURLImageGet(this, highResolutionImage, notificationMessage.getMediaURL());
					imageGet.setProgressObserver(new DENotificationDownloadProgressObserver(notificationMessage));
					// The flag is set before doExecute so that onURLImageGet saves the result and
					// opens the viewer, instead of only caching it for the list.
					highResolutionImage.setShowHighResImage(true);
					imageGet.doExecute();
				} else {
					highResolutionImage.showInImageViewer(this, BuildConfig.APPLICATION_ID);
				}
			} else {
				final DEServiceCallerURLImageGet imageGet = new DEServiceCallerURLImageGet(this, highResolutionImage, notificationMessage.getMediaURL());
				imageGet.setProgressObserver(new DENotificationDownloadProgressObserver(notificationMessage));
				highResolutionImage.setShowHighResImage(true);
				imageGet.doExecute();
			}
		}
	}
	/**
	 * Works out the local file name. A video takes DEVideo's name for its media id. Other types
	 * insert the media id before the first dot of the original name, because split is limited to 2
	 * parts: "notes.v2.pdf" with id 42 becomes "notes_42.v2.pdf". A name without a dot is kept as
	 * it is. An empty name takes the last segment of the media URL.
	 */
	private void downloadFile(final DENotificationMessage notificationMessage) {
		String sourceDownloadFileName;
		if (notificationMessage.getMimeType().equals("video/mp4")) {
			final DEVideo video = new DEVideo();
			video.setIdMedia(notificationMessage.getIdMedia());
			sourceDownloadFileName = video.getFileName();
		} else {
			sourceDownloadFileName = notificationMessage.getOriginalFileName();
			if (!sourceDownloadFileName.isEmpty()) {
				if (sourceDownloadFileName.contains(".")) {
					final String[] nameParts = sourceDownloadFileName.split("\\.", 2);
					sourceDownloadFileName = String.format("%s_%d.%s", nameParts[0], notificationMessage.getIdMedia(), nameParts[1]);
				}
			} else {
				final String mediaURL = notificationMessage.getMediaURL();
				sourceDownloadFileName = mediaURL.substring(mediaURL.lastIndexOf("/") + 1);
			}
		}
		// A recorded audio message that still holds its local Uri plays in its row's DEAudioPlayer
		// with no download. If the row has no view, nothing happens.
		if (notificationMessage.getMimeType().equals("audio/x-m4a")) {
			if (notificationMessage.getDataUri() != null) {
				View view = notificationMessage.getView();
				if (view != null) {
					DEAudioPlayer player = view.findViewById(R.id.audioPlayer);
					player.play(this, notificationMessage.getDataUri());
				}
				return;
			}
		}
		// An existing file skips the network. The loader is marked OK and passed to
		// onServiceFinish directly, so the same open-by-type logic runs for both paths.
		final File msgDownloadFile = DEFileManager.doCreateDownloadFile(this, sourceDownloadFileName, notificationMessage.getMimeType());
		final DENotificationAttachmentLoader attachmentLoader = new DENotificationAttachmentLoader(this, notificationMessage, msgDownloadFile);
		if (msgDownloadFile.exists()) {
			attachmentLoader.setResponseToOK();
			this.onServiceFinish(attachmentLoader);
		} else {
			// Set download progress observer
			attachmentLoader.setProgressObserver(new DEConnectionProgressObserver() {
				@Override
				public void onDownloadProgress(final int percentage) {
					final View view = notificationMessage.getView();
					if (view != null) {
						final DETextView textOriginalFileName = view.findViewById(R.id.textOriginalFileName);
						DENotificationMessageListView.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (percentage < 100) {
									final String percentText = percentage + "%";
									textOriginalFileName.setVisibility(View.VISIBLE);
									if (!textOriginalFileName.getText().toString().equals(percentText)) {
										textOriginalFileName.setText(percentText);
									}
								} else {
									DENotificationMessageListView.this.messageAdapter.notifyDataSetChanged();
								}
							}
						});
					}
				}
				@Override
				public void onUploadProgress(final int percentage) {
					;//ignore
				}
			});
			attachmentLoader.doExecute();
		}
	}
	//######################################################################################################################################################################
	@Override
	public void onClick(final View view) {
		try {
			// Only the send button routes here. The camera and record buttons have their own
			// listeners.
			if (view == buttonSendNotification) {
				doSendNotificationMessage();
			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onClick", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}
	//######################################################################################################################################################################
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Makes sure the callers and the adapter exist before the base class handles the
			// returned result.
			doInitFragments();
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onActivityResult", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	//######################################################################################################################################################################
	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		try {
			super.onSaveInstanceState(savedInstanceState);
			// Saved after super so that the base class's entries stay in the same bundle.
			doPostSavedInstance(savedInstanceState);
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onSaveInstanceState", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}
	//######################################################################################################################################################################
	@Override
	protected void onPickedImage(final DEImage image) {
		// The new image is shown at once as a pending row under newNotificationId. Its status is
		// EXCECUTING so the row can show the send in progress. The bitmap is resized with 2000
		// before posting. Appending again under the same key replaces an earlier pending entry, so
		// only one pending entry exists at a time.
		final DENotificationMessage message = new DENotificationMessage(newNotificationId);
		message.setFromID(messageAdapter.getNotificationContacts().getMyContact().getIdContact());
		message.setIsFromResponsible(true);
		message.setMimeType("image/jpeg");
		message.setImage(new DEImage(DEFileManager.doResizeBitmap(image.getBitmapImage(), 2000)));
		message.getImage().setServiceStatus(DEServiceStatus.EXCECUTING);
		message.setIsFromMe(true);
		// When a reply is being written, the quoted message's id, text, type, URLs, date, time,
		// image and sender are copied onto the new message. The quote panel is then closed.
		if (messageAnswered != null) {
			message.setIdNotificationMessageAnswered(messageAnswered.getIdMessage());
			message.setContentsAnswered(messageAnswered.getMessage());
			message.setMimeTypeAnswered(messageAnswered.getMimeType());
			message.setMediaURLAnswered(messageAnswered.getMediaURL());
			message.setThumbnailURLAnswered(messageAnswered.getThumbnailURL());
			message.setDateAnswered(messageAnswered.getDate());
			message.setTimeAnswered(messageAnswered.getTime());
			message.setImageAnswered(messageAnswered.getImage());
			message.setFromIDAnswered(messageAnswered.getFromID());
			message.setNotificationMessageAnsweredActive(true);

			View answeredMessageView = findViewById(R.id.answered_message);
			if (answeredMessageView != null) {
				answeredMessageView.setVisibility(View.GONE);
			}
			messageAnswered = null;
		}
		// Images are posted directly by imagePost. They do not go through the upload-URL,
		// file-transfer and post chain that video, files and audio use.
		imagePost.setDestination(destinationContact);
		imagePost.setMessage(message);
		this.messageAdapter.getNotificationMessages().getMessageList().append(newNotificationId, message);
		imagePost.doExecute();
		this.messageAdapter.notifyDataSetChanged();
		// Scrolls to the last position, where the pending row was appended.
		listViewMessages.smoothScrollToPosition(messageAdapter.getNotificationMessages().getMessageList().size() - 1);
	}
	//######################################################################################################################################################################
	@Override
	protected void onPickedVideo(final DEVideo video) {
		// Starts the first step of the upload chain. Each later step in onServiceFinish finds the
		// message through the newNotificationId entry that this method appends below.
		final ArrayList<DEUploadFile> uploadList = new ArrayList<DEUploadFile>();
		uploadList.add(new DEUploadFile(video.getUri(), "video/mp4"));
		final DEGetUploadURLs serviceUrls = new DEGetUploadURLs(this, this, uploadList);
		serviceUrls.doExecute();

		final DENotificationMessage message = new DENotificationMessage(newNotificationId);
		message.setFromID(messageAdapter.getNotificationContacts().getMyContact().getIdContact());
		message.setIsFromResponsible(true);
		message.setMimeType("video/mp4");
		// The picked video itself becomes the message image, so its Uri lets handleClickImage play
		// it without a download.
		message.setImage(video);
		message.getImage().setServiceStatus(DEServiceStatus.EXCECUTING);
		message.setIsFromMe(true);
		if (messageAnswered != null) {
			message.setIdNotificationMessageAnswered(messageAnswered.getIdMessage());
			message.setContentsAnswered(messageAnswered.getMessage());
			message.setMimeTypeAnswered(messageAnswered.getMimeType());
			message.setMediaURLAnswered(messageAnswered.getMediaURL());
			message.setThumbnailURLAnswered(messageAnswered.getThumbnailURL());
			message.setDateAnswered(messageAnswered.getDate());
			message.setTimeAnswered(messageAnswered.getTime());
			message.setImageAnswered(messageAnswered.getImage());
			message.setFromIDAnswered(messageAnswered.getFromID());
			message.setNotificationMessageAnsweredActive(true);
			View answeredMessageView = findViewById(R.id.answered_message);
			if (answeredMessageView != null) {
				answeredMessageView.setVisibility(View.GONE);
			}
			messageAnswered = null;
		}
		this.messageAdapter.getNotificationMessages().getMessageList().append(newNotificationId, message);
		this.messageAdapter.notifyDataSetChanged();
		listViewMessages.smoothScrollToPosition(messageAdapter.getNotificationMessages().getMessageList().size() - 1);
	}
	//######################################################################################################################################################################
	@Override
	protected void onPickedFile(Uri uri) {
		final ArrayList<DEUploadFile> uploadList = new ArrayList<DEUploadFile>();
		// The MIME type found for the Uri is used both for the upload entry and for the message,
		// which later decides how the file is opened.
		final String mimeType = getMimeType(uri);
		uploadList.add(new DEUploadFile(uri, mimeType));
		final DEGetUploadURLs serviceUrls = new DEGetUploadURLs(this, this, uploadList);
		serviceUrls.doExecute();

		final DENotificationMessage message = new DENotificationMessage(newNotificationId);
		message.setFromID(messageAdapter.getNotificationContacts().getMyContact().getIdContact());
		message.setIsFromResponsible(true);
		message.setMimeType(mimeType);
		// The shown name of the file. downloadFile builds the local name from it, with the media
		// id inserted.
		String name = this.getFileName(uri);
		message.setOriginalFileName(name);
		message.getImage().setServiceStatus(DEServiceStatus.EXCECUTING);
		message.setIsFromMe(true);
		if (messageAnswered != null) {
			message.setIdNotificationMessageAnswered(messageAnswered.getIdMessage());
			message.setContentsAnswered(messageAnswered.getMessage());
			message.setMimeTypeAnswered(messageAnswered.getMimeType());
			message.setMediaURLAnswered(messageAnswered.getMediaURL());
			message.setThumbnailURLAnswered(messageAnswered.getThumbnailURL());
			message.setDateAnswered(messageAnswered.getDate());
			message.setTimeAnswered(messageAnswered.getTime());
			message.setImageAnswered(messageAnswered.getImage());
			message.setFromIDAnswered(messageAnswered.getFromID());
			message.setNotificationMessageAnsweredActive(true);
			View answeredMessageView = findViewById(R.id.answered_message);
			if (answeredMessageView != null) {
				answeredMessageView.setVisibility(View.GONE);
			}
			messageAnswered = null;
		}
		this.messageAdapter.getNotificationMessages().getMessageList().append(newNotificationId, message);
		this.messageAdapter.notifyDataSetChanged();
		listViewMessages.smoothScrollToPosition(messageAdapter.getNotificationMessages().getMessageList().size() - 1);
	}
	//######################################################################################################################################################################
	@Override
	public void onServiceStart(final DEServiceCaller serviceCaller) {
		try {
			// Keeps the running loader. Older and newer page loads add a spinner row at the top or
			// bottom. A full load shows the blocking dialog.
			if (serviceCaller instanceof DENotificationMessageLoader) {
				messageLoader = (DENotificationMessageLoader) serviceCaller;

				if (loadPrevious) {
					messageAdapter.addPreviousLoading();
				} else if (loadNext) {
					messageAdapter.addNextLoading();
				} else {
					progressDialog.setMessage(getString(R.string.msg_notification_loading));
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
			} else if (serviceCaller instanceof DENotificationMessagePost) {
				// Text posts block with the saving dialog. Image and file uploads show progress
				// through their row's status instead.
				messagePost = (DENotificationMessagePost) serviceCaller;
				progressDialog.setMessage(getString(R.string.msg_notification_saving));
				if (!progressDialog.isShowing()) { progressDialog.show(); }
			} else if (serviceCaller instanceof DENotificationReadConfirmation) {
				// Nothing to do here
			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onServiceStart", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}
	//######################################################################################################################################################################
	@Override
	public void onServiceCancel(final DEServiceCaller serviceCaller) {
		try {
			// A cancel is treated as a timeout. The dialog and any spinner rows are removed, then
			// a retry-or-give-up dialog appears for the loader and both post callers.
			progressDialog.dismiss();
			this.messageAdapter.removeLoading();

			if (serviceCaller instanceof DENotificationMessageLoader) {
				messageLoader = (DENotificationMessageLoader) serviceCaller;

				// Retry repeats the last load with the same direction flags. Giving up closes the
				// screen, since a failed load leaves nothing to show.
				DEWindowHelper.showDialogTimeout(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								doLoadMessages(loadPrevious, loadNext);
							} catch (final Exception ex) {
								new DEBug(getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
								DEWindowHelper.showDialogUnexpectedError(DENotificationMessageListView.this, ex);
							}
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DENotificationMessageListView.this.finish();
						}
					}
				);// End dialog
			} else if (serviceCaller instanceof DENotificationMessagePost) {
				messagePost = (DENotificationMessagePost) serviceCaller;

				// Retry runs the same post caller again with the message it still holds. Giving up
				// leaves the typed text in place.
				DEWindowHelper.showDialogTimeout(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								messagePost.doExecute();
							} catch (final Exception ex) {
								new DEBug(getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
								DEWindowHelper.showDialogUnexpectedError(DENotificationMessageListView.this, ex);
							}
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { 												;//ignore
						}
					}
				);// End dialog
			} else if (serviceCaller instanceof DENotificationImagePost) {
				// Retry runs the same image post again. Giving up leaves the pending row in the
				// list.
				this.imagePost = (DENotificationImagePost) serviceCaller;

				DEWindowHelper.showDialogTimeout(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								imagePost.doExecute();
							} catch (final Exception ex) {
								new DEBug(getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
								DEWindowHelper.showDialogUnexpectedError(DENotificationMessageListView.this, ex);
							}
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { 												;//ignore
						}
					}
				);// End dialog
			} else if (serviceCaller instanceof DENotificationReadConfirmation) {
				// Nothing to do here
			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}
	//######################################################################################################################################################################
	@Override
	public void onServiceFinish(final DEServiceCaller serviceCaller) {
		try {
			// Whatever finished, the blocking dialog is dismissed first.
			if (progressDialog.isShowing()) { progressDialog.dismiss(); }
			if (serviceCaller instanceof DENotificationMessageLoader) {
				messageLoader = (DENotificationMessageLoader) serviceCaller;
				if (messageLoader.getServiceResponse().isResponseOk()) {
					// A successful load decides composer and record button visibility and
					// refreshes the header. The subtitle is hidden when it is empty.
					footer.setVisibility(this.enableSend ? View.VISIBLE : View.GONE);
					buttonRecordAudio.setVisibility(this.enableSendAudio ? View.VISIBLE : View.GONE);
					if (destinationContact != null) {
						textViewName.setText(destinationContact.getListMainTitle());
						if (destinationContact.getImage().hasBitmap()) {
							final ImageView imageViewContact = (ImageView) actionBarLayout.findViewById(R.id.imageViewContact);
							imageViewContact.setImageBitmap(destinationContact.getImage().getRoundedShapeBitmapImage());
						}
						textViewSubTitle.setText(destinationContact.getListSubTitle(this.isStudentLogin));
						textViewSubTitle.setVisibility(textViewSubTitle.getText().length() > 0 ? View.VISIBLE : View.GONE);
					}
					// An empty page removes the spinner row. For an older-page load it marks the
					// start of the conversation so onScroll stops asking. Any other empty result
					// shows the not-found toast.
					if (messageLoader.getNotification().getMessages().getMessageList().size() == 0) {
						this.messageAdapter.removeLoading();
						if (loadPrevious) {
							noPreviousMessages = true;
						} else {
							Toast.makeText(this, getString(R.string.msg_notification_not_found), Toast.LENGTH_SHORT).show();
						}
					} else {
						// update list view
						final int index = listViewMessages.getFirstVisiblePosition();
						final long offset = listViewMessages.getItemIdAtPosition(index);
						Long previousOffset = 0L;
						// For older pages, the id of the first visible row is remembered. A row
						// whose id is Long.MIN_VALUE is skipped in favour of the next one. After
						// the merge, selecting that id's new index keeps the view on the same
						// message: if message 50 was at the top and 20 older ones arrive,
						// selection moves to index 20.
						if (loadPrevious && listViewMessages.getCount() > 1) {
							previousOffset = listViewMessages.getItemIdAtPosition(listViewMessages.getFirstVisiblePosition());
							if (previousOffset.equals(Long.MIN_VALUE)) {
								previousOffset = listViewMessages.getItemIdAtPosition(listViewMessages.getFirstVisiblePosition() + 1);
							}
						}
						messageAdapter.updateNotification(messageLoader.getNotification());
						if (loadPrevious) {
							listViewMessages.setSelection(messageAdapter.getNotificationMessages().getMessageList().indexOfKey(previousOffset));
						}
						// Read confirmation is only sent for loads that can bring the newest
						// message, not for older pages.
						if (!loadPrevious) {
							// Confirm new messages read
							this.doConfirmNotificationRead();
						}
						if (loadNext && messageAdapter.getCount() > 0) {
							listViewMessages.smoothScrollToPosition(messageAdapter.getCount() - 1);
						}
						// For a jump to a quoted message, the new page is searched for it. If
						// found, its index in the merged list is selected. If not, the view
						// returns to the earlier top row and an error toast is shown. Either way
						// the pending jump is cleared.
						if (loadFromAnsweredMessage > 0) {
							DENotificationMessage answeredMessage = messageLoader.getNotification().getMessages().getMessageList().get(loadFromAnsweredMessage);
							if (answeredMessage != null) {
								int answeredPosition = messageAdapter.getNotificationMessages().getMessageList().indexOfKey(answeredMessage.getIdMessage());
								if (answeredPosition >= 0) {
									listViewMessages.setSelection(answeredPosition);
								}
							} else {
								listViewMessages.setSelection(messageAdapter.getNotificationMessages().getMessageList().indexOfKey(offset));
								Toast.makeText(this, R.string.error_loading_answered_message, Toast.LENGTH_LONG).show();
							}
							loadFromAnsweredMessage = 0L;
						}
					}
				} else {
					// A failed load shows the mapped error, and confirming it closes the screen.
					DEWindowHelper.showDialogAlert(this, messageLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DENotificationMessageListView.this.finish();
							}
						});
				}
			} else if (serviceCaller instanceof DENotificationMessagePost) {
				messagePost = (DENotificationMessagePost) serviceCaller;
				// Only a successful text post clears the field. The sent text is not added
				// locally, so a newer-page load brings it in from the server.
				if (messagePost.getServiceResponse().isResponseOk()) {
					Toast.makeText(this, getString(R.string.msg_notification_saved), Toast.LENGTH_SHORT).show();
					textNotification.setText("");
					textNotification.clearFocus();
					listViewMessages.requestFocus();
					this.doLoadMessages(false, true);
				} else {
					DEWindowHelper.showDialogAlert(this, messagePost.getServiceResponse().getServiceError().getMappedErrorMessage(this),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 												;//ignore
							}
						});
				}
			} else if (serviceCaller instanceof DENotificationImagePost) {
				this.imagePost = (DENotificationImagePost) serviceCaller;
				// The pending image row is moved from the temporary key to the id it now holds,
				// which frees newNotificationId for the next upload.
				if (imagePost.getServiceResponse().isResponseOk()) {
					if (messageAdapter.getNotificationMessages().getMessageList().indexOfKey(newNotificationId) >= 0) {
						DENotificationMessage message = messageAdapter.getNotificationMessages().getMessageList().get(newNotificationId);
						messageAdapter.getNotificationMessages().getMessageList().remove(newNotificationId);
						messageAdapter.getNotificationMessages().getMessageList().append(message.getIdMessage(), message);
					}
					messageAdapter.notifyDataSetChanged();
					Toast.makeText(this, getString(R.string.msg_notification_saved), Toast.LENGTH_SHORT).show();
				} else {
					DEWindowHelper.showDialogAlert(this, imagePost.getServiceResponse().getServiceError().getMappedErrorMessage(this),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 												;//ignore
							}
						});
				}
			} else if (serviceCaller instanceof DENotificationReadConfirmation) {
				;//Nothing to do here
			} else if (serviceCaller instanceof DENotificationAttachmentLoader) {
				// Opens a downloaded attachment by type. A video goes to the video viewer through
				// its file path. A PDF or other file is registered with MediaStore on Android Q
				// and later, or announced to the media scanner before that, and then opened with
				// read permission on a content Uri. Audio plays in its row.
				try {
					DENotificationAttachmentLoader loader = ((DENotificationAttachmentLoader) serviceCaller);
					DENotificationMessage message = loader.getMessage();
					if (message.getMimeType().equals("video/mp4")) {
						final DEVideo video = new DEVideo();
						video.setAbsolutePath(loader.getDownloadedFile().getFile().getAbsolutePath());
						video.setIdMedia(loader.getMessage().getIdMedia());
						video.showInVideoViewer(this, BuildConfig.APPLICATION_ID);
					} else if (message.getMimeType().equals("application/pdf")) {
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						try {
							Uri uri = FileProvider.getUriForFile(this, getPackageName(), loader.getDownloadedFile().getFile());
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								DEFileManager.copyToMediaStore(loader.getDownloadedFile().getFile().getName(), loader.getMessage().getMimeType(), uri);
							} else {
								DEFileManager.notifyMediaFile(loader.getDownloadedFile().getFile().getPath(), loader.getMessage().getMimeType());
							}
							intent.setDataAndType(uri, "application/pdf");
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						} catch (final Exception ex) {
							Uri uri = Uri.fromFile(loader.getDownloadedFile().getFile());
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								DEFileManager.copyToMediaStore(loader.getDownloadedFile().getFile().getName(), loader.getMessage().getMimeType(), uri);
							} else {
								DEFileManager.notifyMediaFile(loader.getDownloadedFile().getFile().getPath(), loader.getMessage().getMimeType());
							}
							intent.setDataAndType(uri, "application/pdf");
							startActivity(Intent.createChooser(intent, getString(R.string.open_pdf)));
						}
					} else if (message.getMimeType().contains("audio")) {
						View view = message.getView();
						if (view != null) {
							Uri uri = FileProvider.getUriForFile(this, getPackageName(), loader.getDownloadedFile().getFile());
							DEAudioPlayer player = view.findViewById(R.id.audioPlayer);
							player.play(this, uri);
						}
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Other file types name the FileProvider authority by the application id,
						// where the PDF and audio branches ask getPackageName().
						Uri uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID, loader.getDownloadedFile().getFile());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							DEFileManager.copyToMediaStore(loader.getDownloadedFile().getFile().getName(), loader.getMessage().getMimeType(), uri);
						} else {
							DEFileManager.notifyMediaFile(loader.getDownloadedFile().getFile().getPath(), loader.getMessage().getMimeType());
						}
						intent.setDataAndType(uri, loader.getMessage().getMimeType());
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(intent, getString(R.string.open_file)));
					}

				} catch (final Exception ex) {
					// Any failure while opening, such as no app to handle the intent, shows the
					// no-PDF-viewer message whatever the file type.
					try {
						DEWindowHelper.showDialogAlert(this, getResources().getString(R.string.msg_no_pdf_viewer),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) { 												;//ignore
								}
							});
					} catch (Exception inside) {
						new DEBug(getClass().getSimpleName(), "onServiceFinish", inside).doReportBug();
						DEWindowHelper.showDialogUnexpectedError(this, inside);
					}
				}
			} else if (serviceCaller instanceof DEServiceCallerURLImageGet) {
				this.onURLImageGet((DEServiceCallerURLImageGet) serviceCaller);
			} else if ((serviceCaller instanceof DEGetUploadURLs || serviceCaller instanceof DEServiceCallerFileSet || serviceCaller instanceof DENotificationFilePost)
					&& !serviceCaller.getServiceResponse().isResponseOk()) {
				// A failed upload step ends the chain: nothing is posted, the pending row stops
				// executing (the next upload takes its temporary key) and the error is shown.
				this.messageAdapter.getNotificationMessages().getMessageList().get(newNotificationId).getImage().setServiceStatus(DEServiceStatus.ERROR);
				this.messageAdapter.notifyDataSetChanged();
				DEWindowHelper.showDialogAlert(this, serviceCaller.getServiceResponse().getServiceError().getMappedErrorMessage(this),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { 												;//ignore
						}
					});
			} else if (serviceCaller instanceof DEGetUploadURLs) {
				// Only the first upload entry is used; each pick or recording puts exactly one
				// file in the list. Its remote path is stored on the pending message, and the same
				// entry is handed to the file transfer.
				if (serviceCaller.getServiceResponse().isResponseOk()) {
					final DEGetUploadURLs urlsCaller = (DEGetUploadURLs) serviceCaller;
					final ArrayList<DEUploadFile> filesUpload = urlsCaller.getFileUploads();
					final DENotificationMessage message = this.messageAdapter.getNotificationMessages().getMessageList().get(newNotificationId);
					message.setFilePath(filesUpload.get(0).getFilePath());
					final DEServiceCallerFileSet fileSet = new DEServiceCallerFileSet(this, this, filesUpload.get(0));
					fileSet.doExecute();
				}
			} else if (serviceCaller instanceof DEServiceCallerFileSet) {
				// Step three: once the file transfer has succeeded, the pending message is
				// posted to the destination contact.
				final DENotificationMessage message = this.messageAdapter.getNotificationMessages().getMessageList().get(newNotificationId);
				final DENotificationFilePost postFile = new DENotificationFilePost(this, message);
				postFile.setDestination(destinationContact);
				postFile.doExecute();
			} else if (serviceCaller instanceof DENotificationFilePost) {
				// After a successful post the pending entry is moved to its server id, a video
				// gets a placeholder bitmap, and the status becomes COMPLETED so the row stops
				// showing progress.
				if (serviceCaller.getServiceResponse().isResponseOk()) {
					final DENotificationMessage message = this.messageAdapter.getNotificationMessages().getMessageList().get(newNotificationId);
					this.messageAdapter.getNotificationMessages().getMessageList().remove(newNotificationId);
					this.messageAdapter.getNotificationMessages().getMessageList().append(message.getIdMessage(), message);
					if (message.getMimeType().equals("video/mp4")) {
						message.getImage().setBitmapImage(BitmapFactory.decodeResource(this.getResources(), R.drawable.de_tube_grey));
					}
					message.getImage().setServiceStatus(DEServiceStatus.COMPLETED);
					this.messageAdapter.notifyDataSetChanged();
				}
			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}
	/**
	 * A full-size fetch is saved and opened in the viewer, and the list is not refreshed.
	 * Otherwise the caller's tag decides where the image is stored: contact pictures go to the
	 * cache, and message images go to thumbnail or full storage. The list is then redrawn to show
	 * them.
	 */
	private void onURLImageGet(final DEServiceCallerURLImageGet serviceCaller) {
		final Object tag = serviceCaller.getTag();
		final DEImage image = serviceCaller.getImage();
		if (image.isShowHighResImage()) {
			image.saveImage();
			image.showInImageViewer(this, BuildConfig.APPLICATION_ID);
			return;
		}
		if (tag instanceof DENotificationContact) {
			image.saveImageCache(this);
		} else if (tag instanceof DENotificationMessage) {
			if (image.isThumbnail()) {
				image.saveImageThumbnail();
			} else {
				image.saveImage();
			}
		}
		this.messageAdapter.notifyDataSetChanged();
	}
	//######################################################################################################################################################################
	private void doInitControls() throws Exception {
		// Inflated without a parent. It is attached to the toolbar further down, with centred
		// layout params.
		actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.view_notification_message_list_actionbar, null);
		recordProgress = findViewById(R.id.recordProgress);

		permissionToRecordAccepted = DEUserPreferences.getBoolean(this, "acceptRecordAudio");
		recorder = new DEAudioRecorder(this);

		destinationContact = new DENotificationContact(this);
		// The destination contact comes as JSON in the DESTINATION_CONTACT_ID_TAG extra. Missing
		// extras or bad JSON throw, and onCreate's handler catches the error.
		destinationContact.loadForList(new JSONObject(getIntent().getExtras().getString(DESTINATION_CONTACT_ID_TAG)));
		enableSend = getIntent().getExtras().getBoolean("enable.send");
		enableSendAudio = getIntent().getExtras().getBoolean("enable.send.audio");
		isStudentLogin = getIntent().getExtras().getBoolean("isStudentLogin");

		// Loading status indicator
		progressDialog = new ProgressDialog(this);
		// Non-cancelable, so the user cannot dismiss a full load or a text post that is still
		// running.
		progressDialog.setCancelable(false);

		// Controlling load messages
		loadPrevious = false;
		loadNext = false;
		noPreviousMessages = false;

		textViewName = actionBarLayout.findViewById(R.id.textViewName);
		textViewSubTitle = actionBarLayout.findViewById(R.id.textViewSubTitle);
		// Send message
		textNotification = findViewById(R.id.editTextNotification);
		// Empty text shows the camera button, plus the record button when audio is enabled, and
		// hides send. Any text shows only send. The buttons are looked up below, before any text
		// change can fire, since the first setText happens later in doLoadSavedInstance.
		textNotification.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				if (!enableSendAudio) {
					buttonRecordAudio.setVisibility(View.GONE);
					if (text.isEmpty()) {
						buttonCamera.setVisibility(View.VISIBLE);
						buttonSendNotification.setVisibility(View.GONE);
					} else {
						buttonCamera.setVisibility(View.GONE);
						buttonSendNotification.setVisibility(View.VISIBLE);
					}
				} else {
					if (text.isEmpty()) {
						buttonRecordAudio.setVisibility(View.VISIBLE);
						buttonCamera.setVisibility(View.VISIBLE);
						buttonSendNotification.setVisibility(View.GONE);
					} else {
						buttonCamera.setVisibility(View.GONE);
						buttonRecordAudio.setVisibility(View.GONE);
						buttonSendNotification.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		buttonSendNotification = findViewById(R.id.buttonNotificationNew);
		buttonSendNotification.setOnClickListener(this);
		buttonCamera = findViewById(R.id.buttonCamera);
		buttonCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the shared picker for images and videos, giving the application id.
				doPickImageAndVideoSimple(BuildConfig.APPLICATION_ID);
			}
		});
		this.buttonRecordAudio = findViewById(R.id.buttonRecordAudio);
		cancelLayer = findViewById(R.id.cancelLayer);
		// Hold-to-record. Touch-down starts a recording after a short delay, dragging outside
		// shows the cancel layer, and the release position decides between send and cancel.
		this.buttonRecordAudio.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The status becomes "requested" even without permission. In that case the
						// permission is asked for instead, and the user must press again after
						// granting it.
						recorder.setRecordingStatus(1);
						if (permissionToRecordAccepted) {
							showRecordProgress(true);
							MediaPlayer mpBegin = MediaPlayer.create(DENotificationMessageListView.this, R.raw.jbl_begin);
							mpBegin.setOnCompletionListener(MediaPlayer::release);
							mpBegin.start();
							// The button grows 1.6 times visually and its layout size doubles, for
							// example from 48 to 96 pixels, so it is easier to keep the finger on
							// it. The release branches below undo this.
							buttonRecordAudio.setScaleX(1.6f);
							buttonRecordAudio.setScaleY(1.6f);
							ViewGroup.LayoutParams layoutParams = buttonRecordAudio.getLayoutParams();
							layoutParams.width = (int) (layoutParams.width * 2f);
							layoutParams.height = (int) (layoutParams.height * 2f);
							view.setLayoutParams(layoutParams);
							Timer t = new Timer();
							// The recorder starts 380 ms after touch-down, on the UI thread like
							// release and cancel. startRecording checks that the status is still 1,
							// so a release or cancel in that window (status 3) stops the recorder
							// from starting.
							t.schedule(new TimerTask() {
								@Override
								public void run() {
									t.cancel();
									runOnUiThread(DENotificationMessageListView.this::startRecording);
								}
							}, 380);
						} else {
							requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// The cancel layer follows the finger's position against the enlarged
						// button.
						if (isMotionEventInsideView(buttonRecordAudio, motionEvent) == false) {
							cancelLayer.setVisibility(View.VISIBLE);
						} else {
							cancelLayer.setVisibility(View.GONE);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						// Only a button that grew on touch-down (permission granted) is halved again.
						if (buttonRecordAudio.getScaleX() != 1) {
							buttonRecordAudio.setScaleX(1);
							buttonRecordAudio.setScaleY(1);
							ViewGroup.LayoutParams layoutParams = buttonRecordAudio.getLayoutParams();
							layoutParams.width = (int) (layoutParams.width / 2f);
							layoutParams.height = (int) (layoutParams.height / 2f);
						}
						cancelLayer.setVisibility(View.GONE);
						cancelRecording();
						break;
					case MotionEvent.ACTION_UP:
						// Releasing with a negative X or Y (above or left of the button) cancels
						// the recording. Any other release ends it and sends it. Either way a
						// button that grew on touch-down is halved again.
						if ((motionEvent.getY() < 0) || (motionEvent.getX() < 0)) {
							if (buttonRecordAudio.getScaleX() != 1) {
								buttonRecordAudio.setScaleX(1);
								buttonRecordAudio.setScaleY(1);
								ViewGroup.LayoutParams layoutParams2 = buttonRecordAudio.getLayoutParams();
								layoutParams2.width = (int) (layoutParams2.width / 2f);
								layoutParams2.height = (int) (layoutParams2.height / 2f);
								view.setLayoutParams(layoutParams2);
							}
							cancelLayer.setVisibility(View.GONE);
							cancelRecording();
							MediaPlayer mp = MediaPlayer.create(DENotificationMessageListView.this, R.raw.jbl_cancel);
							mp.setOnCompletionListener(MediaPlayer::release);
							mp.start();
						} else {
							if (buttonRecordAudio.getScaleX() != 1) {
								buttonRecordAudio.setScaleX(1);
								buttonRecordAudio.setScaleY(1);
								ViewGroup.LayoutParams layoutParams2 = buttonRecordAudio.getLayoutParams();
								layoutParams2.width = (int) (layoutParams2.width / 2f);
								layoutParams2.height = (int) (layoutParams2.height / 2f);
								view.setLayoutParams(layoutParams2);
							}
							cancelLayer.setVisibility(View.GONE);
							endRecording();
							MediaPlayer mp = MediaPlayer.create(DENotificationMessageListView.this, R.raw.jbl_confirm);
							mp.setOnCompletionListener(MediaPlayer::release);
							mp.start();
						}
						break;
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});



		// Stays hidden until a successful load shows it according to enableSendAudio.
		buttonRecordAudio.setVisibility(View.GONE);
		// Message list
		listViewMessages = findViewById(R.id.listViewNotification);
		// Needs messageAdapter from doInitFragments, which onCreate runs before this method.
		listViewMessages.setAdapter(messageAdapter);
		listViewMessages.setOnItemClickListener(this);
		listViewMessages.setOnScrollListener(this);

		footer = findViewById(R.id.bar_footer);
		footer.setVisibility(View.GONE);

		searchBar = findViewById(R.id.search_button);
		// Cancelling a search clears the term and reloads the full conversation, then hides the
		// bar. Submitting reloads the list filtered by the text.
		searchBar.setSearchListener(new DESearchButton.SearchListener() {
			@Override
			public void onCancelSearch() {
				doSearch("");
				searchBar.setVisibility(View.GONE);
			}
			@Override
			public void onSearch(String searchText) {
				doSearch(searchText);
			}
		});
		View answeredMessageView = findViewById(R.id.answered_message);
		// Dropping a quote clears messageAnswered and hides the panel. If the text field has
		// focus, the draft is also cleared and the keyboard hidden.
		View cancelButton = answeredMessageView.findViewById(R.id.cancel_answer_message);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageAnswered = null;
				answeredMessageView.setVisibility(View.GONE);
				final DEEditText answerText = findViewById(R.id.editTextNotification);
				if (answerText != null && answerText.hasFocus()) {
					answerText.setText("");
					answerText.clearFocus();
					final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		//Go to bottom view
		final View goToBottom = findViewById(R.id.notification_go_to_bottom);
		goToBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps to the last index of the loaded messages, with no scroll animation.
				final LongSparseArray<DENotificationMessage> mMessages = messageAdapter.getNotificationMessages().getMessageList();
				listViewMessages.setSelection(mMessages.size() - 1);
			}
		});

		DETransparentNavigation.setTransparentNavigation(this);

		Toolbar toolbar = findViewById(R.id.toolbar);
		Toolbar.LayoutParams toolbarLayoutParams = new Toolbar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		toolbar.addView(actionBarLayout, toolbarLayoutParams);
		toolbar.setTitle("");
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.notification_ActionBar));
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		// The toolbar is padded by the status bar height and made that much taller than 56 dp. For
		// example, with a 48 px status bar at density 2 the height is 48 + 112 = 160 px.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
			v.setPadding(0, insets.top, 0, 0);
			int statusBarHeight = insets.top;
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = (int) (statusBarHeight + TypedValueCompat.dpToPx(56f, v.getContext().getResources().getDisplayMetrics()));
			v.setLayoutParams(lp);
			return windowInsets;
		});

		LinearLayout footerOffset = findViewById(R.id.bar_footer_offset);
		// The spacer under the footer takes the bottom system bar height, so the composer sits
		// above the navigation bar.
		ViewCompat.setOnApplyWindowInsetsListener(footerOffset, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = insets.bottom;
			v.setLayoutParams(lp);
			return windowInsets;
		});

		View mainAreaPanel = findViewById(R.id.main_area_panel);
		// On each layout pass, the part of the root view below the visible frame is taken as the
		// keyboard when it is more than 15% of the root height. For example, with a 2000 px root
		// and a frame ending at 1200, 800 exceeds 300, so the spacer grows to 800 px and the
		// composer stays above the keyboard.
		mainAreaPanel.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			Rect r = new Rect();
			mainAreaPanel.getWindowVisibleDisplayFrame(r);
			int screenHeight = mainAreaPanel.getRootView().getHeight();
			int keypadHeight = screenHeight - r.bottom;
			if (keypadHeight > screenHeight * 0.15) { // keyboard is probably visible
				ViewGroup.LayoutParams params = footerOffset.getLayoutParams();
				params.height = keypadHeight;
				footerOffset.setLayoutParams(params);
			}
		});
	}
	//######################################################################################################################################################################
	private boolean isMotionEventInsideView(View view, MotionEvent motionEvent) {
		// Compares the event's raw screen coordinates with the view's position on screen, widening
		// the size by the current scale. With x 100, width 96 and scale 1.6 the width becomes 153,
		// so 100 < rawX < 253 counts as inside. Points exactly on the edge count as outside.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		int width = view.getWidth();
		int height = view.getHeight();

		int realWidth;
		int realHeight;

		if (view.getScaleX() != 1 || view.getScaleY() != 1) {
			realWidth = (int) (width * view.getScaleX());
			realHeight = (int) (height * view.getScaleY());
		} else {
			realWidth = width;
			realHeight = height;
		}

		float rawX = motionEvent.getRawX();
		float rawY = motionEvent.getRawY();

		return rawX > x && rawX < x + realWidth && rawY > y && rawY < y + realHeight;
	}
	//######################################################################################################################################################################
	private void doSearch(String searchText) {
		// Empties the adapter, clears both paging bounds and the direction flags, and sets the
		// term on the same contact object the loader was given. The run goes straight to
		// doExecute, without doLoadMessages' check for a load already running.
		DENotificationMessages messages = new DENotificationMessages();
		messageAdapter.setNotificationMessages(messages);
		messageLoader.setMessagesAfter(0L);
		messageLoader.setMessagesBefore(0L);
		this.loadPrevious = this.loadNext = false;
		this.noPreviousMessages = false;
		destinationContact.setSearchTerm(searchText);
		messageLoader.doExecute();
	}
	//######################################################################################################################################################################
	private void showRecordProgress(boolean start) {
		// true swaps the camera button and text field for the recording indicator; false brings
		// them back.
		buttonCamera.setVisibility(start ? View.GONE : View.VISIBLE);
		textNotification.setVisibility(start ? View.GONE : View.VISIBLE);
		recordProgress.setVisibility(start ? View.VISIBLE : View.GONE);
	}
	//######################################################################################################################################################################
	// Recording status: 1 = requested, 2 = recording, 3 = canceled
	final void startRecording() {
		// Runs from the delayed task. It starts the recorder only while the press is still in the
		// "requested" state.
		if (recorder.getRecordingStatus() == 1) {
			recorder.setRecordingStatus(2);
			recorder.startRecording(this);
		}
	}
	private void setRecordingCanceled() {
		// Status 3 makes any pending startRecording do nothing. The toast and the restored
		// composer are shared by every cancel path, including recordings that were too short or
		// failed.
		recorder.setRecordingStatus(3);
		Toast.makeText(this, R.string.cancel_recording, Toast.LENGTH_LONG).show();
		showRecordProgress(false);
	}
	private void endRecording() {
		// Only an active recording is stopped and checked. A release before the recorder started
		// (status 1) ends up as a cancel.
		showRecordProgress(false);
		if (recorder.getRecordingStatus() == 2) {
			recorder.stopRecording();
			String fileName = recorder.getCurrentRecordingFilePath();
			try {
				if (new File(fileName).exists()) {
					Uri audioUri = FileProvider.getUriForFile(this, getPackageName(), new File(fileName));
					final MediaPlayer player = new MediaPlayer();
					player.setDataSource(this, audioUri);
					player.prepare();
					// The length comes from preparing a MediaPlayer on the file. Recordings
					// shorter than 800 ms are dropped as a cancel, so a quick 500 ms tap never
					// uploads.
					int duration = player.getDuration();
					if (duration >= 800) {
						player.release();
						// A long enough recording enters the same upload-URL chain as video and
						// files. The pending message keeps the local Uri, so tapping it plays the
						// file without a download.
						final ArrayList<DEUploadFile> uploadList = new ArrayList<DEUploadFile>();
						uploadList.add(new DEUploadFile(new File(fileName), "audio/x-m4a"));
						final DEGetUploadURLs serviceUrls = new DEGetUploadURLs(this, this, uploadList);
						serviceUrls.doExecute();
						final DENotificationMessage message = new DENotificationMessage(newNotificationId);
						message.setDataUri(audioUri);
						message.setFromID(messageAdapter.getNotificationContacts().getMyContact().getIdContact());
						message.setIsFromResponsible(true);
						message.setMimeType("audio/x-m4a");
						message.getImage().setServiceStatus(DEServiceStatus.EXCECUTING);
						message.setIsFromMe(true);
						if (messageAnswered != null) {
							message.setIdNotificationMessageAnswered(messageAnswered.getIdMessage());
							message.setContentsAnswered(messageAnswered.getMessage());
							message.setMimeTypeAnswered(messageAnswered.getMimeType());
							message.setMediaURLAnswered(messageAnswered.getMediaURL());
							message.setThumbnailURLAnswered(messageAnswered.getThumbnailURL());
							message.setDateAnswered(messageAnswered.getDate());
							message.setTimeAnswered(messageAnswered.getTime());
							message.setImageAnswered(messageAnswered.getImage());
							message.setFromIDAnswered(messageAnswered.getFromID());
							message.setNotificationMessageAnsweredActive(true);

							View answeredMessageView = findViewById(R.id.answered_message);
							if (answeredMessageView != null) {
								answeredMessageView.setVisibility(View.GONE);
							}
							messageAnswered = null;
						}
						this.messageAdapter.getNotificationMessages().getMessageList().append(newNotificationId, message);
						this.messageAdapter.notifyDataSetChanged();
						listViewMessages.smoothScrollToPosition(messageAdapter.getNotificationMessages().getMessageList().size() - 1);
					} else {
						player.release();
						setRecordingCanceled();
					}
				} else {
					setRecordingCanceled();
				}
			} catch (Exception ex) {
				setRecordingCanceled();
			}
		} else {
			this.setRecordingCanceled();
		}
	}
	private void cancelRecording() {
		// Stops the recorder only if it actually started. The cancel state and toast are applied
		// in every case.
		if (recorder.getRecordingStatus() == 2) {
			recorder.stopRecording();
		}
		this.setRecordingCanceled();
	}
	//######################################################################################################################################################################
	private void doInitFragments() throws Exception {
		// Each caller and the adapter is created once. Later calls from onResume and
		// onActivityResult keep the existing instances.
		if (messageLoader == null) { messageLoader = new DENotificationMessageLoader(this); }
		if (messagePost == null) { messagePost = new DENotificationMessagePost(this); }
		if (imagePost == null) { imagePost = new DENotificationImagePost(this); }
		if (readConfirmation == null) { readConfirmation = new DENotificationReadConfirmation(this); }
		if (messageAdapter == null) { messageAdapter = new DENotificationMessageListAdapter(this); }
	}
	//######################################################################################################################################################################
	private void doPostSavedInstance(final Bundle savedInstanceState) throws Exception {
		// The dialog is dismissed before the activity is torn down. The contact, draft text,
		// paging flags, contacts and messages are stored as JSON strings. The quoted message and a
		// pending jump are not saved.
		if (progressDialog.isShowing()) { progressDialog.dismiss(); }
		savedInstanceState.putString("destinationContact", destinationContact.save().toString());
		savedInstanceState.putString("notification.text", textNotification.getText().toString());
		savedInstanceState.putBoolean("loadPrevious", loadPrevious);
		savedInstanceState.putBoolean("loadNext", loadNext);
		savedInstanceState.putBoolean("noPreviousMessages", noPreviousMessages);
		savedInstanceState.putString("notification.contacts", messageAdapter.getNotificationContacts().save().toString());
		savedInstanceState.putString("notification.messages", messageAdapter.getNotificationMessages().save().toString());
	}
	//######################################################################################################################################################################
	private void doLoadSavedInstance(final Bundle savedInstanceState) throws Exception {
		// A fresh start triggers a full load. A restore rebuilds contacts and messages from the
		// saved JSON without any network call, and an empty string leaves that collection empty.
		if (savedInstanceState == null) {
			this.doLoadMessages(false, false);
		} else {
			destinationContact = new DENotificationContact(this);
			destinationContact.loadForList(new JSONObject(savedInstanceState.getString("destinationContact")));
			textNotification.setText(savedInstanceState.getString("notification.text"));
			loadPrevious = savedInstanceState.getBoolean("loadPrevious");
			loadNext = savedInstanceState.getBoolean("loadNext");
			noPreviousMessages = savedInstanceState.getBoolean("noPreviousMessages");
			DENotificationMessageContacts notificationContacts = new DENotificationMessageContacts(this);
			if (!savedInstanceState.getString("notification.contacts").isEmpty()) {
				notificationContacts.load(new JSONArray(savedInstanceState.getString("notification.contacts")));
			}
			messageAdapter.setNotificationContacts(notificationContacts);
			DENotificationMessages notificationMessages = new DENotificationMessages();
			if (!savedInstanceState.getString("notification.messages").isEmpty()) {
				notificationMessages.load(new JSONArray(savedInstanceState.getString("notification.messages")));
			}
			messageAdapter.setNotificationMessages(notificationMessages);
			if (destinationContact != null) {
				textViewName.setText(destinationContact.getListMainTitle());
				textViewSubTitle.setText(destinationContact.getListSubTitle(this.isStudentLogin));
				textViewSubTitle.setVisibility(textViewSubTitle.getText().length() > 0 ? View.VISIBLE : View.GONE);
				if (destinationContact.getImage().hasBitmap()) {
					final ImageView imageViewContact = (ImageView) actionBarLayout.findViewById(R.id.imageViewContact);
					imageViewContact.setImageBitmap(destinationContact.getImage().getRoundedShapeBitmapImage());
				}
			}
		}
	}
	//######################################################################################################################################################################
	private final void doLoadMessages(final Boolean previous, final Boolean next) throws Exception {
		// Ignored while a load runs, so repeated onScroll calls at the top start only one request.
		// A newer-page load starts after the last message's id and an older-page load before the
		// first's, for example after 25 or before 10 when ids 10 to 25 are loaded. An empty list
		// uses 0. A full load sets no bound.
		if (messageLoader.isExecuting()) return;
		messageLoader.setFromContact(destinationContact);
		this.loadNext = next;
		this.loadPrevious = previous;
		if (loadNext) {
			Long from = 0L;
			if (messageAdapter.getCount() > 0) {
				DENotificationMessage notificationMessage = messageAdapter.getNotificationMessages().getMessageList().valueAt(messageAdapter.getCount() - 1);
				from = notificationMessage.getIdMessage();
			}
			messageLoader.setMessagesAfter(from);
		} else if (loadPrevious) {
			Long from = 0L;
			if (messageAdapter.getCount() > 0) {
				DENotificationMessage notificationMessage = messageAdapter.getNotificationMessages().getMessageList().valueAt(0);
				from = notificationMessage.getIdMessage();
			}
			messageLoader.setMessagesBefore(from);
		}
		messageLoader.doExecute();
	}
	//######################################################################################################################################################################
	public void doLoadMessagesFromId(long messageId) {
		// Scans the loaded list from the end for the quoted id and selects it if found. Otherwise
		// it asks for the range from the first loaded id down to just below the quoted one; with
		// ids 40 to 60 loaded and id 35 quoted, the bounds are 40 and 34. At least one message
		// must be loaded, because the first entry is read in every case.
		if (messageLoader.isExecuting()) {
			return;
		}
		DENotificationMessages notificationMessages = messageAdapter.getNotificationMessages();
		int index = notificationMessages.getMessageList().size() - 1;
		DENotificationMessage firstMessage = notificationMessages.getMessageList().valueAt(0);
		while (index >= 0 && notificationMessages.getMessageList().valueAt(index).getIdMessage().longValue() != messageId) {
			index--;
		}
		messageAdapter.setMessageAnsweredIdToGo(messageId);
		if (index >= 0) {
			listViewMessages.setSelection(index);
		} else {
			loadFromAnsweredMessage = messageId;
			messageLoader.setMessagesAfterAnswered(firstMessage.getIdMessage(), messageId - 1);
			messageLoader.doExecute();
		}
	}
	//######################################################################################################################################################################
	private final void doSendNotificationMessage() throws Exception {
		// With a quote, the quoted id goes with the text and the panel is closed. The keyboard is
		// hidden before posting. The text itself stays until onServiceFinish reports success, so a
		// failed send can be retried.
		if (isNewMessageValid()) {
			messagePost.setDestinationContact(destinationContact);
			if (messageAnswered != null) {
				messagePost.setMessage(textNotification.getText().toString(), messageAnswered.getIdMessage().longValue());
				View answeredMessageView = findViewById(R.id.answered_message);
				answeredMessageView.setVisibility(View.GONE);
				messageAnswered = null;
			} else {
				messagePost.setMessage(textNotification.getText().toString());
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.textNotification.getWindowToken(), 0);
			messagePost.doExecute();
		}
	}
	private final Boolean isNewMessageValid() throws Exception {
		Boolean result = true;
		// Only an empty field is rejected, with an error on the field; text of nothing but spaces
		// passes.
		if (textNotification.getText().toString().isEmpty()) {
			result = false;
			textNotification.setError(getString(R.string.msg_err_notification_empty));
		} else {
			textNotification.setError(null);
		}
		return result;
	}
	//######################################################################################################################################################################
	private void doConfirmNotificationRead() throws Exception {
		// Confirms reading up to the id of the last item in the adapter. An empty list sends
		// nothing.
		if (messageAdapter.getCount() > 0) {
			DENotificationMessage lastMessage = (DENotificationMessage) messageAdapter.getItem(messageAdapter.getCount() - 1);
			readConfirmation.setContact(destinationContact);
			readConfirmation.setIdNotification(lastMessage.getIdMessage());
			readConfirmation.doExecute();
		}
	}
	//######################################################################################################################################################################
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {}
	//######################################################################################################################################################################
	@Override
	public void onScroll(AbsListView absListView, int firstVisible, int visibleItem, int totalItem) {
		try {
			// The go-to-bottom button shows while more than 8 items lie below the first visible
			// one. For example, with 30 items it shows when the first visible is 20 (22 > 20) and
			// hides when it is 22.
			View goToBottom = this.findViewById(R.id.notification_go_to_bottom);
			if ((totalItem - 8) > firstVisible) {
				goToBottom.setVisibility(View.VISIBLE);
			} else {
				goToBottom.setVisibility(View.GONE);
			}
			// Reaching the top requests an older page unless the start of the conversation was
			// already found.
			if (firstVisible == 0 && visibleItem > 0 && !noPreviousMessages) {
				doLoadMessages(true, false);
			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onScroll", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}
	//######################################################################################################################################################################
	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {}
	//######################################################################################################################################################################
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a result for the audio request code updates and stores the flag. The not-authorized
		// toast appears whenever recording is still not allowed.
		if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION && grantResults.length > 0) {
			permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			DEUserPreferences.setBoolean(this, "acceptRecordAudio", permissionToRecordAccepted);
		}
		if (!permissionToRecordAccepted) {
			Toast.makeText(DENotificationMessageListView.this, R.string.msg_audio_record_not_authorized, Toast.LENGTH_LONG).show();
		}
	}
	//######################################################################################################################################################################
	public void setMessageAnswered(DENotificationMessage message) {
		messageAnswered = message;
		View answeredMessageView = findViewById(R.id.answered_message);
		// The sender is looked up among the adapter's contacts by the quoted message's sender id
		// and responsible flag.
		DENotificationContact contact = this.messageAdapter.getNotificationContacts().getDestinationContact(messageAnswered.getFromID(), messageAnswered.isFromResponsible());
		TextView textViewNameAnswered = answeredMessageView.findViewById(R.id.textViewWhen_answering);
		textViewNameAnswered.setText(contact.getName());
		TextView textViewWhenAnswered = answeredMessageView.findViewById(R.id.textViewWhen2_answering);
		textViewWhenAnswered.setText(messageAnswered.getDate().getDateFormat() +
				" às " +
				messageAnswered.getTime().getStringFormatFull());
		// The preview depends on the type. Text shows the message with no image. An image or video
		// shows a label and its bitmap, audio a microphone icon, and a PDF an attachment icon. Any
		// other type leaves the preview views as they were.
		if (message.getMimeType().equals("text/plain")) {
			TextView textViewMessageAnswered = answeredMessageView.findViewById(R.id.textViewMessage_answering);
			textViewMessageAnswered.setText(messageAnswered.getMessage());
			ImageView imageViewImageAnswered = answeredMessageView.findViewById(R.id.imageViewAnswered);
			imageViewImageAnswered.setVisibility(View.GONE);
		} else if (message.getMimeType().equals("image/jpeg") || message.getMimeType().equals("video/mp4")) {
			TextView textViewMessageAnswered = answeredMessageView.findViewById(R.id.textViewMessage_answering);
			if (message.getMimeType().equals("video/mp4")) {
				textViewMessageAnswered.setText("Vídeo");
			} else {
				textViewMessageAnswered.setText("Imagem");
			}
			ImageView imageViewImageAnswered = answeredMessageView.findViewById(R.id.imageViewAnswered);
			imageViewImageAnswered.setImageBitmap(message.getImage().getBitmapImage());
			imageViewImageAnswered.setVisibility(View.VISIBLE);
		} else if (message.getMimeType().equals("audio/x-m4a")) {
			TextView textViewMessageAnswered = answeredMessageView.findViewById(R.id.textViewMessage_answering);
			textViewMessageAnswered.setText("Audio");
			ImageView imageViewImageAnswered = answeredMessageView.findViewById(R.id.imageViewAnswered);
			imageViewImageAnswered.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white));
			imageViewImageAnswered.setVisibility(View.VISIBLE);
		} else if (message.getMimeType().equals("application/pdf")) {
			TextView textViewMessageAnswered = answeredMessageView.findViewById(R.id.textViewMessage_answering);
			textViewMessageAnswered.setText("Documento");
			ImageView imageViewImageAnswered = answeredMessageView.findViewById(R.id.imageViewAnswered);
			imageViewImageAnswered.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_attachment));
			imageViewImageAnswered.setVisibility(View.VISIBLE);
		}
		DEEditText answerText = findViewById(R.id.editTextNotification);
		// Focuses the composer and shows the keyboard only when it is not already focused.
		if (answerText != null && !answerText.hasFocus()) {
			answerText.requestFocus();
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
		answeredMessageView.setVisibility(View.VISIBLE);
	}
	//######################################################################################################################################################################
	public void handleTap(final DENotificationMessage message) {
		// Builds the tap menu. "Answer" is always at index 0 and "cancel" is always last. An
		// "open" entry sits at index 1 only for an image, a video or a non-text file.
		String answer = getResources().getString(R.string.notification_message_answer);
		String open = null;
		int resId = 0;
		String cancel = getResources().getString(R.string.cancel);
		if (message != null) {
			if (message.getMimeType().equals("image/jpeg")) {
				open = getResources().getString(R.string.open_image);
				resId = R.drawable.ic_view_image_dark;
			} else if (message.getMimeType().equals("video/mp4")) {
				open = getResources().getString(R.string.open_video);
				resId = R.drawable.ic_view_image_dark;
			} else if (!message.getMimeType().equals("text/plain")) {
				open = getResources().getString(R.string.open_file);
				resId = R.drawable.ic_attachment;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DEActionsAdapter adapter = new DEActionsAdapter();
		adapter.clearActions();
		adapter.addAction(answer, R.drawable.ic_response_black);
		if (open != null && resId != 0) {
			adapter.addAction(open, resId);
		}
		adapter.addAction(cancel, R.drawable.ic_action_cancel_dark);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Index 0 starts a reply. Index 1 opens the message only when the menu has three
				// entries; with two entries, index 1 is cancel and does nothing.
				if (i == 0) {
					DENotificationMessageListView.this.setMessageAnswered(message);
				} else if (i == 1 && adapter.getCount() > 2) {
					DENotificationMessageListView.this.handleClickImage(message);
				}
			}
		});
		builder.show();
	}
}
//################################################################################################################
//################################################################################################################
