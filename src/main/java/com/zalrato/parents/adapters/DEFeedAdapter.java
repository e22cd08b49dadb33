/*
 * Binds a timeline feed from DETimelineHolder to an Android list: posts, date separators, a
 * loading row and a no-results row. getCount, getItem and getItemViewType shift positions by one
 * when the holder reports a loading row at the top (status 1) or append one at the end (status 2).
 * getView chooses a row layout from the item's class, and for posts preparePostView inflates a
 * content layout per post type and hands off to a filler that reads the post's JSON. The holder
 * and the DETimelineView context's currentInputFocus are the shared state; getView reads
 * currentInputFocus to leave a row with a focused answer field alone. Click handlers start
 * downloads, viewers, survey submission and post removal or resend, and call notifyDataSetChanged
 * so rows are rebound from the model.
 */
package com.zalrato.parents.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.adapters.DEActionsAdapter;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DEGlobalDataSingleton;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEPostRecorder;
import com.zalrato.parents.controlers.DEPostRemover;
import com.zalrato.parents.controlers.DESurveyAnswerRecorder;
import com.zalrato.parents.models.DEClassroomActivity;
import com.zalrato.parents.models.DEClassroomCourse;
import com.zalrato.parents.models.DEClassroomPost;
import com.zalrato.parents.models.DENewsAttachment;
import com.zalrato.parents.models.DENotFound;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DEPostAuthor;
import com.zalrato.parents.models.DESurveyAnswer;
import com.zalrato.parents.models.DESurveyDocument;
import com.zalrato.parents.models.DESurveyOption;
import com.zalrato.parents.models.DESurveyQuestion;
import com.zalrato.parents.models.DETimeline;
import com.zalrato.parents.models.DETimelineHolder;
import com.zalrato.parents.views.DEAlbumListView;
import com.zalrato.parents.views.DETimelineView;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each position maps to one row of view type 0 (loading), 1 (post), 2 (date) or 3 (other, such as
 * a not-found marker), and getViewTypeCount must stay equal to the number of these types.
 */
public class DEFeedAdapter extends BaseAdapter {

	/**
	 * Supplies the posts and the load status for every position lookup. It is also changed from
	 * here: prepareTimelineImage adds followed timelines to it, and DEPostRemover receives it when
	 * a post is removed.
	 */
	DETimelineHolder timelineHolder;

	
	/**
	 * Keeps a reference to the holder rather than a snapshot, so later changes to its post list
	 * show up once notifyDataSetChanged is called.
	 */
	public DEFeedAdapter(DETimelineHolder tmpTimelineHolder){
		timelineHolder = tmpTimelineHolder;
	}	
	
	/**
	 * Any nonzero load status adds one extra row for the loading indicator. For example, 5 posts
	 * with status 2 give 6 rows, with row 5 as the loading row. With a status such as 3, count is
	 * also 6, and getItem(5) takes the default branch and returns a placeholder Object.
	 */
	@Override
	public int getCount() {
		if (timelineHolder.getLoadStatus() != 0){
			return (timelineHolder.getPosts().size() + 1);
		}else{
			return timelineHolder.getPosts().size();
		}
		
		
	}

	/**
	 * Returns 0 for the loading row. Inside status 1 or 2, every other row is 1 for a DEPost and 2
	 * for anything else. Only the default branch separates a DEDate (2) from other objects (3).
	 * Example: status 1, position 0 gives 0, and position 3 checks posts.get(2).
	 */
	@Override
	public int getItemViewType(int position) {
		switch (timelineHolder.getLoadStatus()) {
		case 1: //loading row at the top
			if (position == 0){
				return 0;
			}else{
				if (getItem(position) instanceof DEPost){
					return 1;
				}else{
					return 2;
				}
			}			
		case 2: //loading row at the end
			if (position == timelineHolder.getPosts().size()){
				return 0;
			}else{
				if (getItem(position) instanceof DEPost){
					return 1;
				}else{
					return 2;
				}
			}
		default:
			Object returnObject = getItem(position);
			if (returnObject != null && returnObject instanceof DEPost){
				return 1;
			}else if (returnObject != null && returnObject instanceof DEDate){
				return 2;
			}else{
				return 3;
			}
			
		}
	}

	/**
	 * With status 1 the list is shifted down by one, so position p reads posts.get(p - 1). With
	 * status 2 the loading row sits at index size. The loading row and any out-of-range default
	 * position return a fresh Object, so two calls for the same row never return equal items.
	 */
	@Override
	public Object getItem(int position) {
		switch (timelineHolder.getLoadStatus()) {
		case 1: //loading row at the top
			if (position == 0){
				return new Object();
			}else{
				return timelineHolder.getPosts().get(position - 1);
			}
		case 2: //loading row at the end
			if (position == timelineHolder.getPosts().size()){
				return new Object();
			}else{
				return timelineHolder.getPosts().get(position);
			}
		default:
			if (timelineHolder.getPosts().size() > position){
				return timelineHolder.getPosts().get(position);
			}else{
				return new Object();
			}
		}
	}
	
	/**
	 * The id is the position itself, so ids are not stable when posts are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}	
	
	/**
	 * Must match the four values (0 to 3) that getItemViewType can return, or ListView recycling
	 * fails.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}	
	
	/**
	 * Does nothing when the view, the post or its author is missing, so a layout without an author
	 * image is tolerated.
	 */
	private void showAuthorImage(ImageView imageAuthor, DEPost tmpPost){
		if (imageAuthor != null && tmpPost != null){
			DEPostAuthor postAuthor = tmpPost.getAuthor();
			if (postAuthor != null){
				postAuthor.putImageInView(imageAuthor);
			}
		}		
	}
	
	private String getTextLink(String tmpTextExplode, boolean returnAsUrl){
		String[] listWords = tmpTextExplode.split("\\s+");
		for (String tmpWord : listWords){
			try {
				String tmpWrite = tmpWord;
				if ((tmpWord.contains("www") || (tmpWord.contains(".") && tmpWord.indexOf(".") < (tmpWord.length() - 1))) && !tmpWord.contains("http")) {
					tmpWrite = "http://" + tmpWord;
				}
				URL u = new URL(tmpWrite);
				if (returnAsUrl){
					return u.toString();
				}else{
					return tmpWord;
				}
			} catch (MalformedURLException e) {
				//Do Nothing
			}
		}
		return "";
	}
	
	/**
	 * Prefixes the name with "ic_" and looks it up among the app's drawables, so fieldIcon "x"
	 * resolves to ic_x. getIdentifier returns 0 when no drawable has that name.
	 */
	private int getResourceIdFromIconName(String tmpIconName, Context tmpContext){
		tmpIconName = "ic_" + tmpIconName;
		return tmpContext.getResources().getIdentifier(tmpIconName, "drawable", tmpContext.getPackageName());
	}
	
	
	/**
	 * Inflates one row for one diary field and appends it to viewGroupContents. If a required key
	 * ("fieldName", "fieldContent", "fieldIcon") is missing, the JSONException is printed and no
	 * row is added, because addView is the last step.
	 */
	private void prepareDiaryField(ViewGroup viewGroupContents, JSONObject tmpJSONField, Timestamp referenceTimestamp, LayoutInflater vi){
		boolean hideFieldName = true;
		try {
			View diaryField = vi.inflate(R.layout.row_post_diary_item, viewGroupContents, false);
			DETextView diaryItemStatus = (DETextView) diaryField.findViewById(R.id.diary_item_status_text);
			DETextView diaryItemName = (DETextView) diaryField.findViewById(R.id.diary_item_name);
			diaryItemName.setText(tmpJSONField.getString("fieldName"));
			String fieldContent = tmpJSONField.getString("fieldContent");
			// hideFieldName is true for a largeText field, which hides the name and
			// always shows the icon. Other fields show their name and show the icon only when
			// fieldIcon is not empty.
			if (!tmpJSONField.isNull("fieldType") && tmpJSONField.getString("fieldType").equals("largeText")){
				hideFieldName = true;
			}else{
				hideFieldName = false;
			}
			if (hideFieldName){
				diaryItemName.setVisibility(View.GONE);
			}else{	
				// Only V2 passes a reference time (the post's read timestamp). A field entered
				// after that time is set in bold, so changes since the last read stand out. V1
				// passes null, so its fields are always normal weight.
				if (referenceTimestamp != null && tmpJSONField.has("fieldEnteredOn")) {
					// Timestamp.valueOf expects the JDBC escape form yyyy-[m]m-[d]d
					// hh:mm:ss[.f...].
					Timestamp timestampFieldEnteredOn = Timestamp.valueOf(tmpJSONField.getString("fieldEnteredOn"));
					if (timestampFieldEnteredOn.compareTo(referenceTimestamp) > 0){
						diaryItemName.setTypeface(null, Typeface.BOLD);
						diaryItemStatus.setTypeface(null, Typeface.BOLD);
					}else{
						diaryItemName.setTypeface(null, Typeface.NORMAL);
						diaryItemStatus.setTypeface(null, Typeface.NORMAL);						
					}
				}else{
					diaryItemName.setTypeface(null, Typeface.NORMAL);
					diaryItemStatus.setTypeface(null, Typeface.NORMAL);
				}
			}
			// Long content stacks under the name and short content sits beside it. Content of 12
			// characters stays horizontal, and content of 30 or more switches to vertical.
			if (diaryField instanceof LinearLayout){
				LinearLayout linearLayoutView = ((LinearLayout)diaryField);
				if (fieldContent.length() >= 30){
					linearLayoutView.setOrientation(LinearLayout.VERTICAL);
				}else{
					linearLayoutView.setOrientation(LinearLayout.HORIZONTAL);
				}
			}
			diaryItemStatus.setText(fieldContent);
			ImageView diaryItemStatusImage = (ImageView)diaryField.findViewById(R.id.diary_item_status_image);
			String fieldIcon = tmpJSONField.getString("fieldIcon");

			if (hideFieldName || (fieldIcon != null && fieldIcon.isEmpty() == false)){
				diaryItemStatusImage.setVisibility(View.VISIBLE);
				Context context = viewGroupContents.getContext();
				// The drawable comes from fieldIcon through getResourceIdFromIconName, so a
				// largeText field with an empty fieldIcon looks up the drawable named just "ic_".
				diaryItemStatusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), getResourceIdFromIconName(fieldIcon, context)));
			}else{
				diaryItemStatusImage.setVisibility(View.GONE);
			}
			viewGroupContents.addView(diaryField);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}	

	/**
	 * Sets the title and, only when groupDate is non-empty, the formatted date. Group headers pass
	 * "", so their date view keeps the text from the layout.
	 */
	private void prepareDiaryPostHeader(View diaryPost, String groupTitle, String groupDate){
		DETextView groupName = (DETextView) diaryPost.findViewById(R.id.diary_group_text_view);
		groupName.setText(groupTitle);
		if (!groupDate.equals("")){
			DETextView groupDateView = (DETextView) diaryPost.findViewById(R.id.diary_group_date);
			groupDateView.setText(new DEDate(groupDate).getDateFormatLocale(diaryPost.getContext()));
		}
	}
	
	/**
	 * Version 1 format: a single header from postTitle and postContentDate, then a flat list of
	 * fields. No reference time is passed, so no field is bolded.
	 */
	private void prepareDiaryPostContentsV1(JSONObject tmpJSONContents, View tmpView, LayoutInflater tmpVi) throws JSONException{
		
		prepareDiaryPostHeader(tmpView,
							   tmpJSONContents.getString("postTitle"),
							   tmpJSONContents.getString("postContentDate"));
		
		ViewGroup viewGroupContents = (ViewGroup) tmpView.findViewById(R.id.post_diary_items);
		clearViewChildren(viewGroupContents);
		JSONArray listFields = tmpJSONContents.getJSONArray("fields");
		for (int i = 0; i < listFields.length(); i++){
			prepareDiaryField(viewGroupContents, (JSONObject)listFields.get(i), null, tmpVi);
		}		
	}
	
	/**
	 * Used for a JSONVersion this adapter does not know. It still shows the post's title and date,
	 * then replaces the items with a single placeholder row.
	 */
	private void prepareDiaryPostContentsUnsuported(JSONObject tmpJSONContents, View tmpView, LayoutInflater tmpVi) throws JSONException{
		
		prepareDiaryPostHeader(tmpView,
							   tmpJSONContents.getString("postTitle"),
							   tmpJSONContents.getString("postContentDate"));
		
		ViewGroup viewGroupContents = (ViewGroup) tmpView.findViewById(R.id.post_diary_items);
		clearViewChildren(viewGroupContents);
		View diaryUnsuported = tmpVi.inflate(R.layout.row_post_diary_unsuported, viewGroupContents, false);
		viewGroupContents.addView(diaryUnsuported);
	}
	
	/**
	 * Reuses the full diary post layout as a group header that carries only the title. The group's
	 * fields are added after it as siblings in the same container, not nested inside it, so order
	 * in the container gives the grouping.
	 */
	private void prepareDiaryGroup(ViewGroup viewGroupContents, JSONObject tmpJSONGroup, Timestamp referenceTimestamp, LayoutInflater vi) throws JSONException{
		View diaryPost = vi.inflate(R.layout.row_post_diary, viewGroupContents, false);
		prepareDiaryPostHeader(diaryPost, tmpJSONGroup.getString("groupTitle"), "");
		viewGroupContents.addView(diaryPost);
		
		JSONArray listFields = tmpJSONGroup.getJSONArray("fields");
		for (int i = 0; i < listFields.length(); i++){
			prepareDiaryField(viewGroupContents, (JSONObject)listFields.get(i), referenceTimestamp, vi);
		}
	}	
	
	/**
	 * Adds a subject banner, then each of its groups with their fields, all as siblings in
	 * viewGroupContents. Every subject receives the same post-level date string.
	 */
	private void prepareDiarySubject(ViewGroup viewGroupContents, JSONObject tmpJSONSubject, Timestamp referenceTimestamp, LayoutInflater vi, String diaryDate) throws JSONException{
		View diarySubject = vi.inflate(R.layout.row_post_diary_subject, viewGroupContents, false);
		viewGroupContents.addView(diarySubject);
		
		DETextView titleTextView = (DETextView) diarySubject.findViewById(R.id.diary_subject_level_name);
		DETextView subjectNameView = (DETextView) diarySubject.findViewById(R.id.diary_subject_name);
		
		// When the subject name is displayed, the two text views share the banner height through
		// weights, with height 0 and weight in a vertical LinearLayout.
		if (tmpJSONSubject.getBoolean("isSubjectNameDisplayed")){
			String  subjectName = tmpJSONSubject.getString("name"),
					levelName = tmpJSONSubject.getString("levelName");


            LinearLayout.LayoutParams subjectTitleViewParams;
            LinearLayout.LayoutParams levelNameViewParams;

            // When name and level are the same, the title view gets weight 0 and the name view
            // weight 2, so one centered line "Série: <name>" fills the banner. Otherwise each gets
            // weight 1: the level sits bottom-aligned above and the subject top-aligned below.
            if (subjectName.equals(levelName)){

                subjectTitleViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0);
                levelNameViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 2);

                titleTextView.setLayoutParams(subjectTitleViewParams);
                titleTextView.setText("");

                subjectNameView.setLayoutParams(levelNameViewParams);
                subjectNameView.setText("Série: " + subjectName);
                subjectNameView.setGravity(Gravity.CENTER_VERTICAL);

            } else {

                subjectTitleViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
                levelNameViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);

                titleTextView.setLayoutParams(subjectTitleViewParams);
                titleTextView.setText("Série: " + levelName);

                titleTextView.setGravity(Gravity.BOTTOM);

                subjectNameView.setLayoutParams(levelNameViewParams);
                subjectNameView.setText("Disciplina: " + subjectName);
                subjectNameView.setGravity(Gravity.TOP);

            }
		} else {
            // When the subject name is hidden, the same single-line arrangement as the equal-names
            // case shows the menu_diary string instead of a name.
            LinearLayout.LayoutParams subjectTitleViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0);
            LinearLayout.LayoutParams levelNameViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 2);

            titleTextView.setLayoutParams(subjectTitleViewParams);
            titleTextView.setText("");

            subjectNameView.setLayoutParams(levelNameViewParams);
            subjectNameView.setText(R.string.menu_diary);
            subjectNameView.setGravity(Gravity.CENTER_VERTICAL);
		}


		DETextView dateSubject = (DETextView) diarySubject.findViewById(R.id.diary_subject_date);




		// An empty date is written as-is, leaving the view blank; only a non-empty string is
		// parsed into DEDate and formatted for the locale.
		if (diaryDate.isEmpty()){
			dateSubject.setText(diaryDate);
		}else{
			dateSubject.setText(new DEDate(diaryDate).getDateFormatLocale(diarySubject.getContext()));
		}


		JSONArray listGroups = tmpJSONSubject.getJSONArray("groups");
		for (int i = 0; i < listGroups.length(); i++){
			prepareDiaryGroup(viewGroupContents, (JSONObject)listGroups.get(i), referenceTimestamp, vi);
		}
	}

	/**
	 * Version 2 format: the post-level header is hidden, and each subject draws its own banner
	 * instead. The container is cleared first so a rebind does not duplicate subjects.
	 */
	private void prepareDiaryPostContentsV2(JSONObject tmpJSONContents, Timestamp referenceTimestamp, View tmpView, LayoutInflater tmpVi) throws JSONException{
		tmpView.findViewById(R.id.diary_post_header).setVisibility(View.GONE);
		ViewGroup viewGroupContents = (ViewGroup) tmpView.findViewById(R.id.post_diary_items);
		clearViewChildren(viewGroupContents);
		JSONArray listSubjects = tmpJSONContents.getJSONArray("subjects");
		for (int i = 0; i < listSubjects.length(); i++){
			prepareDiarySubject(viewGroupContents, (JSONObject)listSubjects.get(i), referenceTimestamp, tmpVi, tmpJSONContents.getString("postContentDate"));
		}
	}	
	
	/**
	 * A missing "JSONVersion" means 1; 2 uses the subject/group format; any other value, for
	 * example 3, shows the unsupported placeholder. The header is made visible first because V2
	 * hides it and V1 or the placeholder need it.
	 */
	private void prepareDiaryPostContents(DEPost tmpPost, View tmpView, LayoutInflater tmpVi){
		try {
			tmpView.findViewById(R.id.diary_post_header).setVisibility(View.VISIBLE);
			JSONObject postContents = tmpPost.getContentJSON();
			
			int JSONVersion = 1;
			if (postContents.has("JSONVersion")){
				JSONVersion = postContents.getInt("JSONVersion");
			}
			
			switch (JSONVersion) {
			case 1:
				prepareDiaryPostContentsV1(postContents, tmpView, tmpVi);
				break;
			case 2:
				prepareDiaryPostContentsV2(postContents, tmpPost.getReadTimestamp(), tmpView, tmpVi);
				break;
			
			default:
				prepareDiaryPostContentsUnsuported(postContents, tmpView, tmpVi);
				break;
			} 
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Clears the meal container, then adds one day block per entry of "mealWeekDays". A JSON error
	 * stops at the failing day; the days added before it remain.
	 */
	private void prepareMealPostContents(DEPost tmpPost, View tmpView, LayoutInflater tmpVi){
		try {
			JSONObject contents = tmpPost.getContentJSON();
			ViewGroup viewGroupContents = (ViewGroup) tmpView.findViewById(R.id.post_meal_items);
			clearViewChildren(viewGroupContents);
			JSONArray listDays = contents.getJSONArray("mealWeekDays");
			for (int i = 0; i < listDays.length(); i++){
				prepareMealDay(viewGroupContents, (JSONObject)listDays.get(i), tmpVi);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}		


	}
	
	/**
	 * Builds a whole day block, with title, locale date and meal items, before adding it, so a day
	 * that fails partway is left out entirely. Any Exception is printed, not only JSON ones.
	 */
	private void prepareMealDay(ViewGroup viewGroupContents, JSONObject tmpJSONDay, LayoutInflater vi){
		try {
			JSONSafe tmpJSONSafe = new JSONSafe(tmpJSONDay);
			View mealDay = vi.inflate(R.layout.row_post_meal_day, viewGroupContents, false);
			DETextView mealDayName = (DETextView) mealDay.findViewById(R.id.meal_day_name);
			mealDayName.setText(viewGroupContents.getContext().getString(R.string.meal_of) + " " + tmpJSONSafe.getString("weekDay"));
			DETextView mealDayDate = (DETextView) mealDay.findViewById(R.id.meal_day_date);
			DEDate mealDate = new DEDate(tmpJSONSafe.getString("weekDate"));
			mealDayDate.setText(mealDate.getDateFormatLocale(viewGroupContents.getContext()));
			
			ViewGroup mealItemsList = (ViewGroup) mealDay.findViewById(R.id.meal_day_items);
			JSONArray itemsList = tmpJSONSafe.getJSONArray("mealItems");
			for (int i = 0; i < itemsList.length(); i++){
				prepareMealItem(mealItemsList, (JSONObject)itemsList.get(i), vi);
			}			
			viewGroupContents.addView(mealDay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The item row is added to the day before it is filled, so an error partway through leaves a
	 * partly filled row visible. Content and attachment start hidden and are shown only by a
	 * matching field. Unknown field types are skipped, and for repeated types the last field wins.
	 */
	private void prepareMealItem(ViewGroup viewGroupContents, JSONObject tmpJSONItem, LayoutInflater vi){

		try {
			View mealItem = vi.inflate(R.layout.row_post_meal_item, viewGroupContents, false);
			viewGroupContents.addView(mealItem);

			final DETextView mealTitle = (DETextView) mealItem.findViewById(R.id.meal_name);
			final DETextView mealTime = (DETextView) mealItem.findViewById(R.id.meal_time);
			final DETextView mealContents = (DETextView) mealItem.findViewById(R.id.meal_contents);
			final DETextView attachmentName = (DETextView) mealItem.findViewById(R.id.attachment_file_name);
			final ImageView attachmentThumb = (ImageView) mealItem.findViewById(R.id.attachment_thumbnail);
			final LinearLayout attachmentFrame = (LinearLayout) mealItem.findViewById(R.id.attachment_frame);

			mealTitle.setText(tmpJSONItem.getString("mealItemName"));
			mealTime.setText(tmpJSONItem.getString("time"));
		
			JSONArray listFields = tmpJSONItem.getJSONArray("fields");
			// Both optional parts are hidden here so that only fields present in this item's JSON
			// turn them back on.
			mealContents.setVisibility(View.GONE);
			attachmentFrame.setVisibility(View.GONE);

			
			for (int i = 0; i < listFields.length(); i++){
				JSONObject tmpField = (JSONObject)listFields.get(i);
				String fieldType = tmpField.getString("fieldType");
				switch (fieldType) {
					case "largeText": {
						mealContents.setVisibility(View.VISIBLE);
						mealContents.setText(tmpField.getString("fieldContent"));
					}
					break;
					case "attachment": {
						JSONObject attachment = tmpField.getJSONObject("fieldContent");
						final String fileName = attachment.getString("fileName");
						final String mediaURL = attachment.getString("mediaURL");
						final String mimeType = attachment.getString("mimeType");
						// Zero means no id was sent. The thumbnail step below needs a positive id
						// because the cached file is keyed by it.
						long idMediaContent = 0;
						String thumbnailURL = "";

						if (attachment.has("idMediaContent")){
							idMediaContent = attachment.getLong("idMediaContent");
						}

						if (attachment.has("thumbnailURL")){
							thumbnailURL =  attachment.getString("thumbnailURL");
						}

						// An image attachment without a separate thumbnail uses its full media URL
						// as the thumbnail.
						if (thumbnailURL.isEmpty() && mimeType.contains("image")) thumbnailURL = mediaURL;

						// Without a positive id or a thumbnail URL, the thumbnail view keeps the
						// layout's own image.
						if (idMediaContent > 0 && !thumbnailURL.isEmpty()){
							DEImage mealThumbnail = new DEImage();
							mealThumbnail.setPrefix("DEMealThumbnail");
							// The cache suffix is the four characters just before the last four of
							// the URL. For ".../abcd1234.jpg" the last four are ".jpg" and the
							// suffix is "1234". A URL shorter than 8 characters throws here, and
							// the outer catch ends this item.
							mealThumbnail.setSuffix(thumbnailURL.substring(thumbnailURL.length() - 8, thumbnailURL.length() - 4));
							mealThumbnail.setIdMedia(idMediaContent);

							// A cached copy on storage is shown directly. Otherwise a generic
							// attachment icon is shown while the download runs.
							if (mealThumbnail.loadHighResFromSD()) {
								attachmentThumb.setImageBitmap(mealThumbnail.getBitmapImage());
							}else{
								attachmentThumb.setImageResource(R.drawable.ic_attachment);

								// The "downloadingThumbnail" key is written into the attachment
								// JSON so that a later bind reading the same object does not start
								// a second download. The attachment object is also set as the
								// service tag.
								if (!attachment.has("downloadingThumbnail")){
									attachment.put("downloadingThumbnail", true);

									DEServiceCallerURLImageGet serviceThumbnail = new DEServiceCallerURLImageGet((Activity)viewGroupContents.getContext(), mealThumbnail, thumbnailURL);
									serviceThumbnail.setTag(attachment);
									mealThumbnail.setServiceStatus(DEServiceStatus.EXCECUTING);
									serviceThumbnail.doExecute();
								}
							}
						}




						attachmentFrame.setVisibility(View.VISIBLE);
						attachmentName.setText(fileName);

						attachmentFrame.setTag(attachment);
						attachmentFrame.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								DEGlobalDataSingleton.getInstance().addGlobalData("listMethod", String.valueOf(3));

								// The local path is derived from the file name and MIME type, so
								// an attachment downloaded once is opened from storage on later
								// taps.
								final File downloadFile = DEFileManager.doCreateDownloadFile(v.getContext(),
										fileName,
										mimeType);

								if (downloadFile.exists()) {
									// PDFs go to an external viewer through openPDF; anything else
									// is decoded and shown in the in-app image viewer.
									if (mimeType.contains("pdf")){
										openPDF(v.getContext(), downloadFile);
									}else{
										DEImage tmpImageViewer = new DEImage();
										tmpImageViewer.loadImageIfExists(downloadFile, 2000);
										tmpImageViewer.showInImageViewer((Activity)v.getContext(),BuildConfig.APPLICATION_ID);
									}
								}else{
									Toast.makeText(v.getContext(), R.string.msg_downloading_file, Toast.LENGTH_SHORT).show();

									// An anonymous service subclass downloads mediaURL into
									// downloadFile. When it finishes, it opens the result the same
									// way as the cached branch above. It sends no input
									// parameters.
									new DEServiceCallerFileGet((Activity)v.getContext(), mediaURL, downloadFile) {

										@Override
										public void onServiceFinished(DEServiceResponse tmpResult, JSONObject tmpJSON) throws Exception {
											if (mimeType.contains("pdf")){
												openPDF(activity, getDownloadedFile().getFile());
											}else{
												DEImage tmpImageViewer = new DEImage();
												tmpImageViewer.loadImageIfExists(downloadFile, 2000);
												tmpImageViewer.showInImageViewer(activity, BuildConfig.APPLICATION_ID);
											}
										}

										@Override
										public JSONObject getInputServiceParameter() throws Exception {
											return null;
										}
									}.doExecute();
								}
							}
						});
					}
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Joins the array's strings with ", ". For example ["08:00","14:00"] gives "08:00, 14:00". An
	 * empty array gives "", which the caller turns into the medicine_whenever text.
	 */
	private String buildTimesString(JSONArray tmpList) throws JSONException{
		String listText = "";
		boolean isFirst = true;
		for (int i = 0; i < tmpList.length(); i++){
			if (isFirst){
				listText = tmpList.getString(i);
				isFirst = false;
			}else{
				listText += ", " + tmpList.getString(i);
			}
		}
		return listText;
	}
	
	/**
	 * Fills the medicine card from the post JSON: operation label, dose line, period, times and
	 * prescription picture. Any Exception is caught and ignored, so a missing key leaves the
	 * remaining views as the layout or an earlier bind left them.
	 */
	private void prepareMedicinePostContents(DEPost tmpPost, View tmpView, LayoutInflater tmpVi){
		try {
			final Context context = tmpView.getContext();
			final DETextView operation = (DETextView) tmpView.findViewById(R.id.medicine_operation);
			final DETextView name = (DETextView) tmpView.findViewById(R.id.medicine_name);
			final DETextView period = (DETextView) tmpView.findViewById(R.id.medicine_period);
			final DETextView times = (DETextView) tmpView.findViewById(R.id.medicine_times);
			final DETextView noPicture = (DETextView) tmpView.findViewById(R.id.medicine_no_picture);
			final ImageView prescription = (ImageView) tmpView.findViewById(R.id.medicine_prescription);
			final JSONObject medicineRecord = tmpPost.getContentJSON();
			final String medicineOperation = medicineRecord.getString("operation");
			// An operation outside the four known values leaves the operation text unchanged.
			switch (medicineOperation) {
				case "MEDICINE_CREATE":
					operation.setText(R.string.medicine_create_operation);
					break;
				case "MEDICINE_DELETE":
					operation.setText(R.string.medicine_remove_operation);
					break;
				case "MEDICINE_UPDATE":
					operation.setText(R.string.medicine_update_operation);
					break;
				case "MEDICINE_ADMINISTRATION":
					operation.setText(R.string.medicine_administration_operation);
					break;
			}
			// Reads "<dose> <presentation> <medicine_of> <medicine name>", with the connecting
			// word taken from resources.
			name.setText(String.format("%s %s %s %s",
					medicineRecord.getString("dose"),
					medicineRecord.getString("presentationName"),
					context.getString(R.string.medicine_of),
					medicineRecord.getString("medicineName")));

			final DEDate medicineStartDate = new DEDate(medicineRecord.getString("startDate"));
			final DEDate medicineEndDate = new DEDate(medicineRecord.getString("endDate"));

			// An administration record happened on one day, so only its start date is shown; other
			// operations show "start - end".
			if (medicineOperation.equals("MEDICINE_ADMINISTRATION")) {
				period.setText(medicineStartDate.getDateFormatLocale(context));
			}else{
				period.setText(String.format("%s - %s",
						medicineStartDate.getDateFormatLocale(context),
						medicineEndDate.getDateFormatLocale(context)));
			}

			final String medicineTimes = buildTimesString(medicineRecord.getJSONArray("times"));
			times.setText((medicineTimes.equals("")) ? context.getString(R.string.medicine_whenever) : medicineTimes);
			
			String mediaURL = "";
			if (medicineRecord.has("mediaURL")) mediaURL = medicineRecord.getString("mediaURL");
			
			// With a prescription URL, the picture replaces the "no picture" label. The viewer on
			// tap is attached only if the post's cover image already has a bitmap at bind time.
			if (!mediaURL.equals("")){
				noPicture.setVisibility(View.GONE);
				prescription.setVisibility(View.VISIBLE);

				tmpPost.putInImageView(prescription, mediaURL);

				if (tmpPost.getAlbumCover().hasBitmap()){
					prescription.setTag(tmpPost.getAlbumCover());
					prescription.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DEGlobalDataSingleton.getInstance().addGlobalData("listMethod", String.valueOf(3));
							((DEImage)v.getTag()).showInImageViewer((Activity)v.getContext(),BuildConfig.APPLICATION_ID);
							return;
						}
					});
				}
			}else{
				prescription.setVisibility(View.GONE);
				noPicture.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Removes children from the last index down to 0, so each index stays valid as the list
	 * shrinks. A null container is ignored.
	 */
	private void clearViewChildren(ViewGroup tmpLayoutContents){
		if (tmpLayoutContents != null){
			for (int i = (tmpLayoutContents.getChildCount() - 1);i >= 0;i--){
				tmpLayoutContents.removeViewAt(i);
			}
		}
	}	
	
	/**
	 * Empties post_contents_frame and inflates the content layout for the post type. Type 10
	 * inflates nothing, and its classroom rows are appended straight into the frame later. A type
	 * with no case, such as 5, leaves the frame empty and gets no content filler. The shared frame
	 * (author, time, status buttons) is then bound before the type-specific contents.
	 */
	private void preparePostView(View tmpConvertView, DEPost tmpPost, LayoutInflater tmpVi){
		ViewGroup viewGroupContents = (ViewGroup) tmpConvertView.findViewById(R.id.post_contents_frame);
		clearViewChildren(viewGroupContents);

		if (viewGroupContents != null){
			clearViewChildren(viewGroupContents);
			switch (tmpPost.getPostType()) {
			case 1:
				View parentText = tmpVi.inflate(R.layout.row_post_text, viewGroupContents, false);
				viewGroupContents.addView(parentText);
				break;
			case 2:
				View parentDiary = tmpVi.inflate(R.layout.row_post_diary, viewGroupContents, false);
				viewGroupContents.addView(parentDiary);
				break;
			case 3:
				View parentFinance = tmpVi.inflate(R.layout.row_post_finance, viewGroupContents, false);
				viewGroupContents.addView(parentFinance);
				break;
			case 4:
				View parentAlbum = tmpVi.inflate(R.layout.row_post_album, viewGroupContents, false);
				viewGroupContents.addView(parentAlbum);
				break;
			case 6:
				View parentSurvey = tmpVi.inflate(R.layout.row_post_survey, viewGroupContents, false);
				viewGroupContents.addView(parentSurvey);
				break;
			case 7:
				View parentMeal = tmpVi.inflate(R.layout.row_post_meal, viewGroupContents, false);
				viewGroupContents.addView(parentMeal);
				break;
			case 8:
				View parentMedicine = tmpVi.inflate(R.layout.row_post_medicine, viewGroupContents, false);
				viewGroupContents.addView(parentMedicine);
				break;
			case 9:
				View parentAccess = tmpVi.inflate(R.layout.row_post_access, viewGroupContents, false);
				viewGroupContents.addView(parentAccess);
				break;
			case 11:
			case 12:
				View parentNews = tmpVi.inflate(R.layout.row_post_news, viewGroupContents, false);
				viewGroupContents.addView(parentNews);
				break;
			case 13:
			case 14:
			case 15:
				View parentPDF = tmpVi.inflate(R.layout.row_post_pdf, viewGroupContents, false);
				viewGroupContents.addView(parentPDF);
				break;

			}
		}

		// In the isUnificado white label, type 11 posts hide the timeline header. Every other case
		// shows it explicitly, because the row view may be recycled from a post that hid it.
		if (DEWhiteLabelFactory.isUnificado() && tmpPost.getPostType() == 11){
			((RelativeLayout) tmpConvertView.findViewById(R.id.timeline_header)).setVisibility(View.GONE);
		}else{
			((RelativeLayout) tmpConvertView.findViewById(R.id.timeline_header)).setVisibility(View.VISIBLE);
		}
		
		preparePostFrame(tmpConvertView.getContext(), tmpConvertView, tmpPost);
		switch (tmpPost.getPostType()) {
		case 1:
			TextView textPostView = (DETextView)tmpConvertView.findViewById(R.id.post_content_text);
			prepareTextPostContents(tmpPost, textPostView, tmpVi.getContext());
			break;
		case 2:
			prepareDiaryPostContents(tmpPost, tmpConvertView, tmpVi);
			break;
		case 3:
			prepareFinancePostContents(tmpPost, tmpConvertView);
			break;
		case 4:
			prepareAlbumPostContents(tmpPost, tmpConvertView, tmpVi);
			break;
		case 6:
			prepareSurveyPostContents(tmpPost, tmpConvertView, tmpVi);
			break;
		case 7:
			prepareMealPostContents(tmpPost, tmpConvertView, tmpVi);
			break;
		case 8:
			prepareMedicinePostContents(tmpPost, tmpConvertView, tmpVi);
			break;
		case 9:
			prepareAccessPostContents(tmpPost, tmpConvertView, tmpVi);
			break;
		case 10:
			prepareClassroomPostContents(tmpPost, tmpConvertView, tmpVi);
			break;
		case 11:
		case 12:
			prepareNewsPostContents(tmpPost, tmpConvertView, tmpVi);
			break;
		case 13:
		case 14:
		case 15:
			preparePDFPostContents(tmpPost, tmpConvertView, tmpVi);
			break;
		}
	}

	/**
	 * Sets the title from the JSON and the body from the post text, then adds one thumbnail row
	 * per attachment to the FlowLayout. Each thumbnail opens its attachment's viewer on tap and
	 * then shows the spinner if the attachment reports that it is still loading.
	 */
	private void prepareNewsPostContents(DEPost tmpPost, View tmpConvertView, LayoutInflater tmpVi) {
		final DETextView postTitle = (DETextView) tmpConvertView.findViewById(R.id.post_title);
		final DETextView postText = (DETextView) tmpConvertView.findViewById(R.id.post_content_text);
		final FlowLayout thumbnailList = (FlowLayout) tmpConvertView.findViewById(R.id.post_thumbnail_list);

		final JSONSafe contents = new JSONSafe(tmpPost.getContentJSON());
		try {

			postTitle.setText(contents.getString("postTitle"));
			postText.setText(tmpPost.getContentText());

			for (final DENewsAttachment attachment : tmpPost.getAttachments()){
				final View row = tmpVi.inflate(R.layout.row_news_thumbnail, thumbnailList, false);
				final ImageView image = (ImageView) row.findViewById(R.id.thumbnail);
				final ProgressBar progress = (ProgressBar) row.findViewById(R.id.thumbnail_loading);

				image.setTag(attachment);

				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DEGlobalDataSingleton.getInstance().addGlobalData("listMethod", String.valueOf(3));
						attachment.showInViewer((Activity) v.getContext());

						progress.setVisibility((attachment.isLoading()) ? View.VISIBLE : View.GONE);
					}
				});
				attachment.putThumbnailInImageView(image);
				// The spinner starts hidden and appears only after a tap, depending on isLoading
				// at that moment.
				progress.setVisibility(View.GONE);
				thumbnailList.addView(row);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the title and a thumbnail for a document post. A tap either opens a PDF or shows an
	 * image. Any Exception while binding is ignored, which leaves the thumbnail without a click
	 * handler.
	 */
	private void preparePDFPostContents(DEPost tmpPost, View tmpConvertView, LayoutInflater tmpVi) {
		try {
			final DETextView postTitle = (DETextView) tmpConvertView.findViewById(R.id.post_content_text);
			final JSONSafe contents = new JSONSafe(tmpPost.getContentJSON());
			postTitle.setText(contents.getString("postTitle"));

			final ImageView thumbnail = (ImageView) tmpConvertView.findViewById(R.id.pdf_thumbnail);
			final JSONSafe content = new JSONSafe(contents.getJSONObject("content"));

			final String thumbnailURL = content.getString("thumbnailURL");
			final String fileURL = content.getString("fileURL");
			final String mimeType = content.getString("mimeType");

			tmpPost.putInImageView(thumbnail, thumbnailURL);

			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// An empty or PDF MIME type is handled as a PDF cached under
					// "downloadedPDF<idPost>.pdf", so each post's document is downloaded at most
					// once while the file exists.
					if (mimeType.isEmpty() || mimeType.contains("pdf")) {

						DEGlobalDataSingleton.getInstance().addGlobalData("listMethod", String.valueOf(3));
						final String fileNamePdf = "downloadedPDF" + tmpPost.getIdPost() + ".pdf";
						final File downloadFile = DEFileManager.doCreateDownloadFile(v.getContext(),
								fileNamePdf,
								"application/pdf");
						if (downloadFile.exists()) {
							openPDF(v.getContext(), downloadFile);
						} else {
							new DEServiceCallerFileGet((Activity) v.getContext(), fileURL, downloadFile) {

								@Override
								public void onServiceFinished(DEServiceResponse tmpResult, JSONObject tmpJSON) throws Exception {
									openPDF(activity, getDownloadedFile().getFile());
								}

								@Override
								public JSONObject getInputServiceParameter() throws Exception {
									return null;
								}
							}.doExecute();
						}
						return;
					}
					// Other types are cached under the last path segment of the URL. For
					// ".../img/photo.png" that is "photo.png". They are shown in the image viewer
					// once downloaded or found.
					String[] parts = fileURL.split("/");
					String fileName = parts[parts.length - 1];
					File file = DEFileManager.doCreateDownloadFile(v.getContext(), fileName, mimeType);

					if (!file.exists()){
						new DEServiceCallerFileGet((Activity)v.getContext(), fileURL, file) {
							@Override
							public void onServiceFinished(DEServiceResponse tmpResult, JSONObject tmpJSON) throws Exception {
								final DEImage tmpImageViewer = new DEImage();
								tmpImageViewer.loadImageIfExists(file, 2000);
								tmpImageViewer.showInImageViewer((Activity)v.getContext(), BuildConfig.APPLICATION_ID);
							}

							@Override
							public JSONObject getInputServiceParameter() throws Exception {
								return null;
							}
						}.doExecute();
					}else{
						final DEImage tmpImageViewer = new DEImage();
						tmpImageViewer.loadImageIfExists(file, 2000);
						tmpImageViewer.showInImageViewer((Activity)v.getContext(), BuildConfig.APPLICATION_ID);
					}
				}
			});
		}catch (Exception e){

		}
	}

	/**
	 * Classroom posts are appended directly into post_contents_frame in a fixed order: summary
	 * header, "students work" title, pending-last-week and due-this-week sections (each only if
	 * non-empty), then for each course a course row followed by its activities.
	 */
	private void prepareClassroomPostContents(DEPost tmpPost, View tmpView, LayoutInflater tmpVi){
		final ViewGroup viewGroupContents = (ViewGroup) tmpView.findViewById(R.id.post_contents_frame);
		final DEClassroomPost classroomPost = new DEClassroomPost();

		try {
			final Context context = viewGroupContents.getContext();

			classroomPost.load(tmpPost.getContentJSON());

			prepareClassroomPostHeader(tmpVi, viewGroupContents, classroomPost);
			prepareClassroomPostTitle(tmpVi, viewGroupContents, context.getString(R.string.classroom_students_work), 0);

			if (classroomPost.getPendingLastWeek().size() > 0){
				prepareClassroomPostTitle(tmpVi, viewGroupContents, context.getString(R.string.classroom_pending_last_week), 1);

				for (final DEClassroomActivity activity : classroomPost.getPendingLastWeek()){
					prepareClassroomPostActivity(tmpVi, viewGroupContents, activity);
				}
			}

			if (classroomPost.getDueThisWeek().size() > 0){
				prepareClassroomPostTitle(tmpVi, viewGroupContents, context.getString(R.string.classroom_due_this_week), 1);

				for (final DEClassroomActivity activity : classroomPost.getDueThisWeek()){
					prepareClassroomPostActivity(tmpVi, viewGroupContents, activity);
				}
			}

			if (classroomPost.getCourses().size() > 0){
				prepareClassroomPostTitle(tmpVi, viewGroupContents, context.getString(R.string.classroom_classes_work), 0);

				for (int i = 0, qty = classroomPost.getCourses().size();i < qty; i++){
					DEClassroomCourse course = classroomPost.getCourses().get(i);
					prepareClassroomPostCourse(tmpVi, viewGroupContents, course);
					for (final DEClassroomActivity activity : course.getItems()){
						prepareClassroomPostActivity(tmpVi, viewGroupContents, activity);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one title row with the given text and appends it to the container.
	 */
	private void prepareClassroomPostTitle(LayoutInflater tmpVi, ViewGroup viewGroupContents, String title, int type){

		final View post = tmpVi.inflate(R.layout.row_post_classroom_title, viewGroupContents, false);
		final DETextView postTitle = (DETextView) post.findViewById(R.id.title);
		postTitle.setText(title);
		viewGroupContents.addView(post);
	}

	/**
	 * Every course uses the same built-in subject icon, cropped round. The teacher line is hidden
	 * when the course has no teacher name.
	 */
	private void prepareClassroomPostCourse(LayoutInflater tmpVi, ViewGroup viewGroupContents, DEClassroomCourse course){
		final Context context = viewGroupContents.getContext();
		final View post = tmpVi.inflate(R.layout.row_post_classroom_course, viewGroupContents, false);
		final ImageView image = (ImageView) post.findViewById(R.id.class_image);
		final DETextView name = (DETextView) post.findViewById(R.id.class_name);
		final DETextView teacher = (DETextView) post.findViewById(R.id.class_teacher);

		final DEImage subjectIcon = new DEImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_subject_black));
		image.setImageBitmap(subjectIcon.getRoundedShapeBitmapImage());
		name.setText(course.getName());
		if (!course.getClassTeacher().isEmpty()){
			teacher.setText(course.getClassTeacher());
			teacher.setVisibility(View.VISIBLE);
		} else {
			teacher.setVisibility(View.GONE);
		}
		viewGroupContents.addView(post);
	}

	/**
	 * Builds one activity row. The header is hidden in the isUnificado white label. The date shown
	 * is the due date, else the post date, else blank, and a late activity (getIsLate() == 1) uses
	 * the late font color.
	 */
	private void prepareClassroomPostActivity(LayoutInflater tmpVi, ViewGroup viewGroupContents, DEClassroomActivity activity){
		final Context context = viewGroupContents.getContext();
		final View post = tmpVi.inflate(R.layout.row_post_classroom_activity, viewGroupContents, false);

		final LinearLayout header = (LinearLayout) post.findViewById(R.id.activity_header);

		if (DEWhiteLabelFactory.isUnificado()){
			header.setVisibility(View.GONE);
		}

		final DETextView date = (DETextView) post.findViewById(R.id.date);

		if (activity.getDueDate() != null){
			date.setText(activity.getDueDate().toDayMonth());
		} else if (activity.getPostDate() != null){
			date.setText(activity.getPostDate().toDayMonth());
		} else {
			date.setText("");
		}

		if (activity.getIsLate() == 1){
			date.setTextColor(context.getResources().getColor(R.color.timeline_item_late_font));
		} else {
			date.setTextColor(context.getResources().getColor(R.color.timeline_item_font));
		}

		final DETextView name = (DETextView) post.findViewById(R.id.class_name);
		name.setText(activity.getCourseName());

		final DETextView title = (DETextView) post.findViewById(R.id.title);
		title.setText(activity.getWorkTitle());

		final DETextView description = (DETextView) post.findViewById(R.id.description);
		description.setText(activity.getWorkDescription());

		viewGroupContents.addView(post);
	}

	/**
	 * The frequency word is daily when getFrequency() is "1" and weekly for any other value. It is
	 * formatted into classroom_summary together with the student's name, followed by the summary
	 * date in long form.
	 */
	private void prepareClassroomPostHeader(LayoutInflater tmpVi, ViewGroup viewGroupContents, DEClassroomPost classroomPost){
		final Context context = viewGroupContents.getContext();

		final View post = tmpVi.inflate(R.layout.row_post_classroom_header, viewGroupContents, false);
		final DETextView title = (DETextView) post.findViewById(R.id.title);
		final DETextView postContentDate = (DETextView) post.findViewById(R.id.date);

		String frequency = classroomPost.getFrequency().equals("1") ? context.getString(R.string.classroom_daily) : context.getString(R.string.classroom_weekly);

		String summaryTitle = String.format(context.getString(R.string.classroom_summary), frequency, classroomPost.getStudentName());

		title.setText(summaryTitle);
		postContentDate.setText(classroomPost.getSummaryDate().toLongString());

		viewGroupContents.addView(post);
	}

	/**
	 * Tests whether the view is a ViewGroup by casting: a ClassCastException lands in the catch
	 * and returns null, so null means the view cannot have children.
	 */
	public ViewGroup getViewGroup(View v){
		try{
			int i = ((ViewGroup)v).getChildCount();
			return (ViewGroup) v;
		}catch (Exception e){
			return null;
		}    	    	
	}
	
	/**
	 * Depth-first search over all descendants of parent, at any depth, comparing by reference.
	 * Returns false when parent is not a ViewGroup.
	 */
	public boolean isViewChild(View parent, View search){
		ViewGroup parentGroup = getViewGroup(parent);
		if (parentGroup != null){
			for (int i = 0; i < parentGroup.getChildCount(); i++){			
				if (search == parentGroup.getChildAt(i)){
					return true;
				}
				ViewGroup childGroup = getViewGroup(parentGroup.getChildAt(i));
				if (childGroup != null){
					if (isViewChild(childGroup, search)){
						return true;
					}
				}
			}			
		}
		return false;
	}	
	
	/**
	 * The context of the list's views must be a DETimelineView, because it is cast to one to read
	 * currentInputFocus.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = null;
		vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			
		// If the recycled row contains the survey answer field that currently has focus, it is
		// returned unchanged without binding the item at this position. Rebinding would remove and
		// recreate the field, and the keyboard focus and the text being typed would be lost.
		if (convertView != null){
			if (((DETimelineView)convertView.getContext()).currentInputFocus != null){
				if (isViewChild(convertView, ((DETimelineView)convertView.getContext()).currentInputFocus)){
					return convertView;
				}
			}			
		}
		
		// The type is worked out from the item's class: 0 for a loading or plain Object row, 1
		// post, 2 date, 3 DENotFound.
		int type = 0;
		Object objectAtList = getItem(position);
		if (objectAtList != null){
			if (objectAtList instanceof DEPost){
				type = 1;
			}else if (objectAtList instanceof DEDate){
				type = 2;
			}else if (objectAtList instanceof DENotFound){
				type = 3;
			}else{
				type = 0;
			}			
		}
		
		View tmpConvertView = convertView;
		// A new row is inflated when there is nothing to recycle, when the item's class disagrees
		// with getItemViewType, or for every date row. Example: with a loading status, a
		// DENotFound item has view type 2 but type 3 here, so the no-results layout is inflated.
		if (tmpConvertView == null || type != getItemViewType(position) || type == 2){
			switch (type) {
			case 0:
				tmpConvertView = vi.inflate(R.layout.row_loading_posts, parent, false);
				break;
			case 1:
				tmpConvertView = vi.inflate(R.layout.row_post, parent, false);
				break;
			case 2:
				tmpConvertView = vi.inflate(R.layout.row_post_date, parent, false);
				break;
			case 3:
				tmpConvertView = vi.inflate(R.layout.row_timeline_no_search_results, parent, false);
				break;
			}    	    		
		}
		
		// Only posts and dates need binding; loading and no-results rows are static layouts.
		switch (type) {
		case 0:
			
			break;
		case 1:
			DEPost tmpPost = (DEPost) objectAtList;
			preparePostView(tmpConvertView, tmpPost, vi);
			break;
		case 2:
			DEDate date = (DEDate) objectAtList;
			prepareDateView(tmpConvertView, date);
			break;
		}
		return tmpConvertView;
	}	



	/**
	 * Shows the entry date in short form and one row per "timetable" entry, after clearing earlier
	 * rows from a recycled view. A JSON error stops at the failing entry.
	 */
	private void prepareAccessPostContents(DEPost tmpPost, View tmpView, LayoutInflater tmpVi) {
		try {
			JSONObject contents = tmpPost.getContentJSON();
			JSONObject fields = contents.getJSONObject("fields");

			DEDate entryDate = new DEDate(fields.getString("date"));
			DETextView dateTextView = (DETextView)tmpView.findViewById(R.id.access_date);
			dateTextView.setText(entryDate.getDateFormatShort());

			ViewGroup accessItems = (ViewGroup) tmpView.findViewById(R.id.access_items);
			clearViewChildren(accessItems);

			JSONArray timetable = fields.getJSONArray("timetable");

			for (int i = 0; i < timetable.length(); i++){
				prepareAccessItem(accessItems, (JSONObject)timetable.get(i), tmpVi);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void prepareAccessItem(ViewGroup viewGroupContents, JSONObject tmpJSONItem, LayoutInflater vi) {

		try {
			JSONSafe item = new JSONSafe(tmpJSONItem);
			View accessItem = vi.inflate(R.layout.row_post_access_item, viewGroupContents, false);

			ImageView directionIcon = (ImageView) accessItem.findViewById(R.id.direction_icon);
			String direction = item.getString("direction");
			// Direction codes pick the icon: E and P are two kinds of entry icon and S is exit.
			// Any other code keeps the layout's default image.
			switch (direction){
				case "E":
					directionIcon.setImageResource(R.drawable.ic_enter);
					break;
				case "P":
					directionIcon.setImageResource(R.drawable.ic_enter_mobile);
					break;
				case "S":
					directionIcon.setImageResource(R.drawable.ic_exit);
					break;
			}

			DETextView locationText = (DETextView) accessItem.findViewById(R.id.access_location);
			locationText.setText(item.getString("location"));

			DETextView time = (DETextView) accessItem.findViewById(R.id.access_time);
			time.setText(item.getString("time"));
			viewGroupContents.addView(accessItem);



		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Writes the locale-formatted date only if the row has a post_date view.
	 */
	private void prepareDateView(View tmpConvertView, DEDate tmpDate){
		DETextView postDate = (DETextView)tmpConvertView.findViewById(R.id.post_date);
		if (postDate != null){
			postDate.setText(tmpDate.getDateFormatLocale(tmpConvertView.getContext()));
		}
	}
	
	/**
	 * Clears the given container and shows the same unsupported-content row that diary posts use.
	 */
	private void prepareContentsUnsuported(ViewGroup tmpPostContainer, LayoutInflater tmpVi) throws JSONException{
		clearViewChildren(tmpPostContainer);
		View contentsUnsuported = tmpVi.inflate(R.layout.row_post_diary_unsuported, tmpPostContainer, false);
		tmpPostContainer.addView(contentsUnsuported);		
	}
		
	/**
	 * A missing "JSONVersion" means 1, which is the only album format shown; any other version
	 * replaces post_placeholder with the unsupported row.
	 */
	private void prepareAlbumPostContents(DEPost tmpPost, View tmpConvertView, LayoutInflater tmpVi){
		try {
			JSONObject albumContents = tmpPost.getContentJSON();
			int JSONVersion = 1;
			if (albumContents.has("JSONVersion")){
				JSONVersion = albumContents.getInt("JSONVersion");
			}
			switch (JSONVersion) {
			case 1:
				prepareAlbumPostContentsV1(tmpPost, tmpConvertView, tmpVi);
				break;
			default:
				prepareContentsUnsuported((ViewGroup) tmpConvertView.findViewById(R.id.post_placeholder), tmpVi);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the file through a content URI from the FileProvider, whose authority is the package
	 * name, and grants read access. If no app takes it, the same content URI goes to a chooser; a
	 * file the FileProvider rejects is only logged, since a file URI would be refused.
	 */
	private void openPDF(Context v, File downloadFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			Uri u = FileProvider.getUriForFile(v, v.getPackageName(), downloadFile);
			intent.setDataAndType(u, "application/pdf");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			v.startActivity(intent);
		} catch (Exception e) {
			if (intent.getData() == null) {
				e.printStackTrace();
				return;
			}
			v.startActivity( Intent.createChooser(intent, v.getString(R.string.open_pdf)));
		}
	}

	/**
	 * The survey model comes from the post's loaded data, not its JSON. The method fills title,
	 * status, optional description and attachment, adds a block per question, and wires the send
	 * button. Any Exception is printed, and the rest of the card stays as bound so far.
	 */
	private void prepareSurveyPostContents(final DEPost tmpPost, View tmpConvertView, LayoutInflater tmpVi) {
		try {
			DESurveyDocument tmpSurvey = (DESurveyDocument)tmpPost.getLoadedData();
			DETextView surveyTitle = (DETextView) tmpConvertView.findViewById(R.id.survey_title);
			surveyTitle.setText(tmpSurvey.getTitle());

			DETextView status = (DETextView) tmpConvertView.findViewById(R.id.survey_status);
			status.setText(tmpSurvey.getStatusText(tmpConvertView.getContext()));


			DETextView surveyText = (DETextView) tmpConvertView.findViewById(R.id.survey_text);
			String description = tmpSurvey.getDescription();
			if (description != null && description.isEmpty() == false){
				surveyText.setText(description);
				surveyText.setVisibility(View.VISIBLE);
			}else{
				surveyText.setVisibility(View.GONE);
			}

			// The image view always gets the survey's picture and the survey as its tag. It is
			// shown and made clickable only when there is an attachment URL.
			String attachmentURL = tmpSurvey.getAttachmentURL();

			ImageView surveyImage = (ImageView) tmpConvertView.findViewById(R.id.survey_attachment);
			tmpSurvey.putInImageView(surveyImage);
			surveyImage.setTag(tmpSurvey);
			if (attachmentURL != null && attachmentURL.isEmpty() == false){
				surveyImage.setVisibility(View.VISIBLE);
				surveyImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DEGlobalDataSingleton.getInstance().addGlobalData("listMethod", String.valueOf(3));
						DESurveyDocument survey = (DESurveyDocument)v.getTag();

						// The attachment is cached as "enquete_<idSurveyDocument>.pdf" and
						// downloaded only when that file is not yet present.
						String fileName = "enquete_" + survey.getIdSurveyDocument() + ".pdf";
						File file = DEFileManager.doCreateDownloadFile(v.getContext(), fileName, "application/pdf");

						if (file.exists()) {
							openPDF(v.getContext(), file);
						}else{
							new DEServiceCallerFileGet((Activity)v.getContext(), survey.getAttachmentURL(), file) {
								@Override
								public void onServiceFinished(DEServiceResponse tmpResult, JSONObject tmpJSON) throws Exception {
									openPDF(activity, getDownloadedFile().getFile());
								}

								@Override
								public JSONObject getInputServiceParameter() throws Exception {
									return null;
								}
							}.doExecute();
						}
					}
				});
			}else{
				surveyImage.setVisibility(View.GONE);
			}

			final LinearLayout surveyQuestions = (LinearLayout) tmpConvertView.findViewById(R.id.survey_questions);

			for (DESurveyQuestion tmpQuestion : tmpSurvey.getQuestions()){
				prepareSurveyQuestion(tmpQuestion, surveyQuestions, tmpVi);
			}

			final DEButton sendAnswers = (DEButton) tmpConvertView.findViewById(R.id.survey_answer_button);
			// The row view carries the survey and the button carries the row, so the click handler
			// gets both the survey and the view to animate from the clicked button alone.
			tmpConvertView.setTag(tmpSurvey);
			sendAnswers.setTag(tmpConvertView);

			// Once answers are posted, or the survey is overdue, the send button is hidden.
			sendAnswers.setVisibility((tmpSurvey.isAnswerPosted() ||  tmpSurvey.isOverdue())	? View.GONE : View.VISIBLE);

			sendAnswers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DETimelineView timeLineView = (DETimelineView)v.getContext();
					// Clearing focus first lets the focus listener reset currentInputFocus, so
					// later getView calls rebind rows normally.
					if (timeLineView.currentInputFocus != null) timeLineView.currentInputFocus.clearFocus();
					ViewGroup tmpViewAnswer = (ViewGroup)v.getTag();
					DESurveyDocument survey = (DESurveyDocument) tmpViewAnswer.getTag();
					// A valid survey starts the cross-fade and the save service together. An
					// invalid one shows a non-cancelable alert whose message depends on whether
					// the type is "survey" or another kind, such as an authorization.
					if (survey.validate()) {
						animateSendAnswers(tmpViewAnswer);
						DESurveyAnswerRecorder serviceSaveAnswers = new DESurveyAnswerRecorder((Activity) v.getContext(), survey);
						serviceSaveAnswers.doExecute();
					}else{
						Context context = v.getContext();
						String title = context.getString(R.string.survey_missing_answers);
						String body = (survey.getType().equals("survey")) ?
										context.getString(R.string.survey_validate_error) :
										context.getString(R.string.authorization_validate_error);
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle(title);
						alertDialog.setMessage(body);
						alertDialog.setCancelable(false);
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {}
								});
						alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialog.show();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cross-fades the survey contents out (alpha 1 to 0) and the "sending" panel in (0 to 1), both
	 * over 250 ms at the same time. The panel is set to alpha 0 before it is made visible so that
	 * it does not flash at full opacity.
	 */
	private void animateSendAnswers(ViewGroup tmpViewAnswer){
		LinearLayout surveyContents = (LinearLayout) tmpViewAnswer.findViewById(R.id.survey_contents);
		LinearLayout surveySending = (LinearLayout) tmpViewAnswer.findViewById(R.id.survey_sending);
		surveySending.setAlpha(0);
		surveySending.setVisibility(View.VISIBLE);

		ObjectAnimator surveyContentsAnimation = ObjectAnimator.ofFloat(surveyContents, "alpha", 1, 0);
		surveyContentsAnimation.setDuration(250);

		ObjectAnimator surveySendingAnimation = ObjectAnimator.ofFloat(surveySending, "alpha", 0, 1);
		surveySendingAnimation.setDuration(250);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(surveyContentsAnimation).with(surveySendingAnimation);
		animatorSet.start();
	}

	/**
	 * Appends the question text, then either a radio group for option questions or a text field
	 * for free answers. Both read their state from the question model, so rebinding shows the
	 * saved selection or text.
	 */
	private void prepareSurveyQuestion(DESurveyQuestion tmpQuestion, ViewGroup surveyQuestions, LayoutInflater tmpVi) {
		View questionView = tmpVi.inflate(R.layout.row_survey_question, surveyQuestions, false);

		DETextView question = (DETextView) questionView.findViewById(R.id.survey_question);

		question.setText(tmpQuestion.getQuestionText());
		surveyQuestions.addView(questionView);

		if (tmpQuestion.isOption()){

			View optionsView = tmpVi.inflate(R.layout.row_survey_options, surveyQuestions, false);
			RadioGroup optionsGroup = (RadioGroup) optionsView.findViewById(R.id.survey_options_group);
			optionsGroup.setEnabled(tmpQuestion.isEnabled());

			// Any radio buttons from the layout are removed so that the group holds only the
			// options built below.
			optionsGroup.removeAllViews();

			for (DESurveyOption tmpOption : tmpQuestion.getOptions()){

				RadioButton optionButton = new RadioButton(surveyQuestions.getContext());
				optionButton.setText(tmpOption.getOption());
				optionButton.setTextColor(surveyQuestions.getResources().getColor(R.color.timeline_post_font));
				optionButton.setChecked(tmpOption.getSelected());

				optionButton.setEnabled(optionsView.isEnabled());

				// Gives each button an id derived from question and option sort order: question 3,
				// option 2 gives 3*50 + 2000 + 2 = 2152. Ids stay distinct while option sort
				// values stay below 50.
				optionButton.setId( (tmpQuestion.getSortField() * 50) + 2000 + tmpOption.getSortField());
				optionButton.setTag(tmpOption);

				// Unchecked buttons are tinted with the disabled color and checked ones with the
				// post font color.
				int states[][] = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
				int colors[] = {
						surveyQuestions.getResources().getColor(R.color.system_disabled),
                        surveyQuestions.getResources().getColor(R.color.timeline_post_font)};
				ColorStateList colorStateList = new ColorStateList(states, colors);
				optionButton.setButtonTintList(colorStateList);

				final DEFeedAdapter adapter = this;

				// A tap marks the option selected in the model and releases any focused text
				// field. It then refreshes the whole adapter so every radio button is redrawn from
				// the model's selected flags.
				optionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DESurveyOption selectedOption = (DESurveyOption)v.getTag();
						selectedOption.selectMe();
						DETimelineView timeLineView = (DETimelineView)v.getContext();
						if (timeLineView.currentInputFocus != null) timeLineView.currentInputFocus.clearFocus();
						adapter.notifyDataSetChanged();
					}
				});

				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.bottomMargin = 20;
				params.topMargin = 20;

				optionButton.setTypeface(Typeface.createFromAsset(surveyQuestions.getContext().getAssets(), surveyQuestions.getContext().getString(R.string.font_light)));
				optionsGroup.addView(optionButton, params);
			}
			surveyQuestions.addView(optionsView);
		}else{
			View answerView = tmpVi.inflate(R.layout.row_survey_answer, surveyQuestions, false);
			DEEditText answer = (DEEditText) answerView.findViewById(R.id.survey_answer);
			// An enabled field also gets the editable background; a disabled one keeps the
			// layout's background.
			answer.setEnabled(tmpQuestion.isEnabled());
			answer.setText(tmpQuestion.getAnswer().getAnswer());
			answer.setTag(tmpQuestion.getAnswer());

			if (tmpQuestion.isEnabled()){
				answer.setBackgroundResource(R.drawable.survey_text_answer_enabled);
			}

			answer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				// Records this field as the focused input. getView then returns its row as-is
				// instead of rebinding it, for as long as the field has the focus.
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						((DETimelineView)v.getContext()).currentInputFocus = (DEEditText)v;
					}else if (((DETimelineView)v.getContext()).currentInputFocus == v){
						((DETimelineView)v.getContext()).currentInputFocus = null;
					}
				}
			});

			// Every edit is written into the question's answer model at once, so the text survives
			// rebinding and is present when the survey is validated and sent.
			answer.addTextChangedListener(new DESurveyTextWatcher(tmpQuestion.getAnswer()) {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void afterTextChanged(Editable s) {
					// Here answer is the watcher's inherited DESurveyAnswer field, which shadows
					// the DEEditText local of the same name in the enclosing method.
					answer.setAnswer(s.toString());
				}
			});

			surveyQuestions.addView(answerView);
		}
	}

	/**
	 * A TextWatcher bound at construction to one DESurveyAnswer, so anonymous subclasses can write
	 * into that answer.
	 */
	private abstract class DESurveyTextWatcher implements TextWatcher {
		protected DESurveyAnswer answer;

		public DESurveyTextWatcher(DESurveyAnswer tmpAnswer){
			answer = tmpAnswer;
		}
	}

	/**
	 * Fills an album card: title (or a default label when empty), cover image, optional legend and
	 * file count. A tap opens the album list screen. Any Exception while binding is printed.
	 */
	private void prepareAlbumPostContentsV1(final DEPost tmpPost, View tmpConvertView, LayoutInflater tmpVi){
		try {
			final JSONSafe albumContents = new JSONSafe(tmpPost.getContentJSON());

			DETextView postTitleView = (DETextView) tmpConvertView.findViewById(R.id.album_title);
			final String postTitle = albumContents.getString("postTitle");

			if (postTitle.isEmpty()){
				postTitleView.setText(postTitleView.getContext().getString(R.string.filter_post_album));
			}else{
				postTitleView.setText(postTitle);
			}

			String coverURL = "";
			final JSONArray albumFiles = albumContents.getJSONArray("files");
			for (int i = 0;i < albumFiles.length();i++){
				final JSONObject tmpFile = (JSONObject)albumFiles.get(i);
				Boolean isCoverPageImage = tmpFile.getBoolean("isCoverPageImage");

				// The first file supplies a fallback cover. The first file marked isCoverPageImage
				// replaces it and ends the scan. Videos use their thumbnail URL and other files
				// their media URL. Example: [A image, B video marked cover] picks A's mediaURL,
				// then B's thumbnailURL.
				if (coverURL.isEmpty() || isCoverPageImage){
					String mimeType = tmpFile.getString("mimeType");

					if (mimeType.contains("video")) {
						coverURL = tmpFile.getString("thumbnailURL");
					} else {
						coverURL = tmpFile.getString("mediaURL");
					}
					if (isCoverPageImage){
						break;
					}
				}
			}

			final String postLegend = albumContents.getString("postLegend");

			// Legend texts are set only when a legend exists; otherwise the views keep the
			// layout's own text.
			if (!postLegend.isEmpty()){
				DETextView legendLabel = (DETextView) tmpConvertView.findViewById(R.id.album_legend_label);
				DETextView legend = (DETextView) tmpConvertView.findViewById(R.id.album_legend);
				legendLabel.setText(tmpConvertView.getContext().getString(R.string.album_legend));
				legend.setText(postLegend);
			}

			DETextView qtyItems = (DETextView)tmpConvertView.findViewById(R.id.album_count);
			qtyItems.setText(String.valueOf(albumFiles.length()));

			View qtdItemsBackground = tmpConvertView.findViewById(R.id.album_count_background);
			View postTitleBackground = tmpConvertView.findViewById(R.id.album_title_background);
			View postLegendBackground = tmpConvertView.findViewById(R.id.album_legend_background);
			ProgressBar albumImageCoverProgress = (ProgressBar)tmpConvertView.findViewById(R.id.album_progress);

			ImageView albumImageCover = ((ImageView)tmpConvertView.findViewById(R.id.album_image_cover));
			tmpPost.putInImageView(albumImageCover, coverURL);

			// The overlays wait for the cover download. Title and legend backgrounds appear only
			// once it is COMPLETED, and the count appears only if there is more than one file. The
			// progress bar shows until then.
			DEServiceStatus coverImageStatus = tmpPost.getAlbumCover().getServiceStatus();

			qtdItemsBackground.setVisibility((coverImageStatus == DEServiceStatus.COMPLETED && albumFiles.length() > 1) ? View.VISIBLE: View.GONE);
			postTitleBackground.setVisibility((coverImageStatus == DEServiceStatus.COMPLETED) ? View.VISIBLE: View.GONE);
			postLegendBackground.setVisibility((coverImageStatus == DEServiceStatus.COMPLETED && postLegend.length() > 0) ? View.VISIBLE: View.GONE);
			albumImageCoverProgress.setVisibility((coverImageStatus == DEServiceStatus.COMPLETED) ? View.GONE: View.VISIBLE);
			qtyItems.setVisibility((coverImageStatus == DEServiceStatus.COMPLETED && albumFiles.length() > 1) ? View.VISIBLE: View.GONE);
			
			ViewGroup albumContent = (ViewGroup) tmpConvertView.findViewById(R.id.album_content);
			albumContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {

						DEGlobalDataSingleton.getInstance().addGlobalData("listMethod", String.valueOf(3));

						final Activity activity = (Activity)v.getContext();
						final Intent albumIntent = new Intent(activity.getApplicationContext(), DEAlbumListView.class);
						
						// The file list travels as a JSON string extra, with the title and legend,
						// to DEAlbumListView.
						albumIntent.putExtra("albumFiles", albumFiles.toString());
						albumIntent.putExtra("postTitle", postTitle);
						albumIntent.putExtra("postLegend", postLegend);

						activity.startActivity(albumIntent);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows title, plain-format date and the message of the first entry in "fields", then up to
	 * three action buttons. All three buttons are hidden first, so a recycled row shows only this
	 * post's actions. An empty "fields" array throws, and the catch ends the bind there.
	 */
	private void prepareFinancePostContents(DEPost tmpPost, View tmpView){
		try {
			JSONSafe contents = new JSONSafe(tmpPost.getContentJSON());
			DETextView headerText = (DETextView) tmpView.findViewById(R.id.header_text_view);
			headerText.setText(contents.getString("postTitle"));
			DETextView headerDate = (DETextView) tmpView.findViewById(R.id.header_date);
			
			DEDate paymentDate = new DEDate(contents.getString("postContentDate"));
			headerDate.setText(paymentDate.getDateFormat());			
			
			JSONArray listFields = contents.getJSONArray("fields");
			JSONObject paymentItem = (JSONObject)listFields.get(0);
			
			DETextView financialMessage = (DETextView) tmpView.findViewById(R.id.financial_message);
			financialMessage.setText(paymentItem.getString("fieldContent"));

			JSONArray listActions = contents.getJSONArray("actions");
			
			Button actionButton0 = (Button) tmpView.findViewById(R.id.action_button0);
			Button actionButton1 = (Button) tmpView.findViewById(R.id.action_button1);
			Button actionButton2 = (Button) tmpView.findViewById(R.id.action_button2);
			
			actionButton0.setVisibility(View.GONE);
			actionButton1.setVisibility(View.GONE);
			actionButton2.setVisibility(View.GONE);		

			for (int i = 0; i < listActions.length(); i++){
				prepareActionButton((JSONObject)listActions.get(i), tmpView, i);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands the raw action value to whatever app handles ACTION_VIEW for that URI.
	 */
	private void openFinanceLink(Context v, String tmpLink){
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(tmpLink));
		v.startActivity(in);
	}
	
	/**
	 * Replaces the primary clip with plain text under the label "Copied Text".
	 */
	private void setClipboardText(Context tmpContext, String tmpText){
		ClipboardManager clipboard = (ClipboardManager) tmpContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copied Text", tmpText);
		clipboard.setPrimaryClip(clip);		
	}
	
	/**
	 * Index 0, 1 or 2 selects a button. For any other index no button is found and the action is
	 * skipped. A "copyValue" action copies its value and shows a toast; any other action type, or
	 * none, opens the value as a link.
	 */
	private void prepareActionButton(JSONObject tmpField, View v, int tmpIndex) throws Exception{
		Button actionButton = null;
		switch (tmpIndex) {
		case 0:
			actionButton = (Button)v.findViewById(R.id.action_button0);
			break;
		case 1:
			actionButton = (Button)v.findViewById(R.id.action_button1);
			break;
		case 2:
			actionButton = (Button)v.findViewById(R.id.action_button2);
			break;
		}	
		if (actionButton != null){
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setText(tmpField.getString("actionName"));
			actionButton.setTag(tmpField);
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject tmpField = (JSONObject)v.getTag();
						String tmpActionValue = tmpField.getString("actionValue");
						if (tmpField.has("actionType") && tmpField.getString("actionType").equals("copyValue")){
							setClipboardText(v.getContext(), tmpActionValue);
							Toast.makeText(v.getContext(), R.string.data_copied, Toast.LENGTH_LONG).show();
						}else{
							openFinanceLink(v.getContext(), tmpActionValue);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
		}
	}
	
	/**
	 * Lists two actions, remove and cancel. Picking the first (index 0) goes to the removal
	 * confirmation.
	 */
	private void showPostOptions(final DEPost tmpPost, final Context tmpContext){
		String optionsRemove = tmpContext.getResources().getString(R.string.remove_post);
		String optionsCancel = tmpContext.getResources().getString(R.string.cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(tmpContext); 

		DEActionsAdapter optionsAdapter = new DEActionsAdapter();
		optionsAdapter.clearActions();
		optionsAdapter.addAction(optionsRemove, R.drawable.ic_action_discard_dark);
		optionsAdapter.addAction(optionsCancel, R.drawable.ic_action_cancel_dark);

		builder.setTitle(tmpContext.getResources().getString(R.string.choose_option));
		builder.setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					confirmRemovePost(tmpPost, tmpContext);
				case 1:
					break;
				}
			}
		});
		builder.show();		
	}
	
	/**
	 * Only the positive button removes the post; the negative listener does nothing, and the
	 * dialog simply closes.
	 */
	private void confirmRemovePost(final DEPost tmpPost, final Context tmpContext){
		DEWindowHelper.showDialogConfirm(tmpContext, tmpContext.getResources().getString(R.string.msg_confirm_post_remove),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removePost(tmpPost, tmpContext);
					}
				}, 
				new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}		
				}
		);
	}	
	
	/**
	 * Starts the removal service with the holder so it can update the post list, then refreshes
	 * the list right away.
	 */
	private void removePost(final DEPost tmpPost, final Context tmpContext){
		DEPostRemover postRemover = new DEPostRemover((Activity)tmpContext, timelineHolder, tmpPost);
		postRemover.doExecute();
		notifyDataSetChanged();
	}
		
	/**
	 * Binds the parts every post shares: frame background, timeline name and image, author, time,
	 * unread marker and the options/error/busy controls. It must run for each bind, because every
	 * one of these views is set in both branches of its condition.
	 */
	private void preparePostFrame(Context tmpContext, View postView, final DEPost post){
		LinearLayout postFrame = (LinearLayout) postView.findViewById(R.id.post_frame);

		// A survey without posted answers gets the white frame so that it stands out.
		if (post.getPostType() == 6){
			if (((DESurveyDocument) post.getLoadedData()).isAnswerPosted()){
				postFrame.setBackgroundResource(R.drawable.post_shape_shadow);
			}else{
				postFrame.setBackgroundResource(R.drawable.post_shape_white_shadow);
			}
		}else{
			postFrame.setBackgroundResource(R.drawable.post_shape_shadow);
		}

		TextView timelineName = (TextView) postView.findViewById(R.id.timeline_name);
		timelineName.setText(post.getTimelineName());
		
		ImageView timelineImage = (ImageView) postView.findViewById(R.id.timeline_image);
		prepareTimelineImage(post, timelineImage);
		
		TextView authorName = (TextView) postView.findViewById(R.id.post_author);
		authorName.setText(post.getAuthor().getName());
		
		TextView postTime = (TextView) postView.findViewById(R.id.post_time);
		postTime.setText(post.getFormatedTime(tmpContext));
		
		ImageView imageAuthor = (ImageView) postView.findViewById(R.id.author_image);
		showAuthorImage(imageAuthor, post);
		
		ImageView imageNewMessage = (ImageView) postView.findViewById(R.id.new_post_image);
		if (post.isRead()){
			imageNewMessage.setVisibility(View.GONE);
		}else{
			imageNewMessage.setVisibility(View.VISIBLE);
		}

		ImageButton postOptions = (ImageButton)postView.findViewById(R.id.post_options);
		ImageButton postError = (ImageButton) postView.findViewById(R.id.post_error);
		ProgressBar postBusy = (ProgressBar) postView.findViewById(R.id.post_busy);

		postError.setTag(post);
		// The error button retries by the post's pending operation: a failed create is recorded
		// again and a failed removal is sent again. The list is refreshed after either.
		postError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DEPost post = (DEPost) v.getTag();
				switch (post.getOperation()) {
					case OPERATION_CREATE:
						DEPostRecorder postRecorder = new DEPostRecorder((Activity)v.getContext(), post);
						postRecorder.doExecute();
						notifyDataSetChanged();
						break;
					case OPERATION_REMOVE:
						DEPostRemover postRemover = new DEPostRemover((Activity)v.getContext(), timelineHolder, post);
						postRemover.doExecute();
						notifyDataSetChanged();
						break;
				}
			}
		});

		// In the error state only the retry button shows. Otherwise options appear when the post
		// can be edited, and while the post is busy the spinner replaces them.
		if (post.getServiceStatus() == DEServiceStatus.ERROR){
			postError.setVisibility(View.VISIBLE);
			postBusy.setVisibility(View.GONE);
			postOptions.setVisibility(View.GONE);
		}else {
			postError.setVisibility(View.GONE);
			if (post.canEdit()){
				postOptions.setVisibility(View.VISIBLE);
				postOptions.setTag(post);
				postOptions.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final DEPost tmpPost = (DEPost) v.getTag();
						if (tmpPost != null){
							showPostOptions(tmpPost, v.getContext());
						}
					}
				});
			}else{
				postOptions.setVisibility(View.GONE);
			}
			if (post.isBusy()){
				postOptions.setVisibility(View.GONE);
				postBusy.setVisibility(View.VISIBLE);
			}else{
				postBusy.setVisibility(View.GONE);
			}
		}
	}	
	
	/**
	 * Looks up the post's timeline among the followed ones. When it is not found, a timeline built
	 * from the post is added to the holder, so later posts of the same timeline find it.
	 */
	private void prepareTimelineImage(DEPost tmpPost, ImageView tmpImageView){
		DETimeline foundTimeline = timelineHolder.getFollowedTimelineById(tmpPost.getIdTimeline());
		if (foundTimeline != null){
			foundTimeline.putTimelineImageInView(tmpImageView);
		}else{
			DETimeline newTimeline = DETimeline.fromPost(tmpPost);
			timelineHolder.getFollowedTimelines().add(newTimeline);
			newTimeline.putTimelineImageInView(tmpImageView);
		}
	}
	
	/**
	 * Sets the plain text, then Linkify turns web URLs in it into clickable links.
	 */
	private void prepareTextPostContents(DEPost tmpPost, TextView tmpTextView, Context tmpContext){
		tmpTextView.setText(tmpPost.getContentText());
		Linkify.addLinks(tmpTextView, Linkify.WEB_URLS);
	}
}
