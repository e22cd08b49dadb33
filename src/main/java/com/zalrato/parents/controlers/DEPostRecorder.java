/*
 * Sends a post through createPost and tracks the call on the post object itself. doExecute marks
 * it as a create in progress; an ok answer reloads it from the server's data and marks it
 * completed, any other answer marks it as an error. Because the post is shared with the caller, a
 * list showing it sees the status change in place.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.models.DEPost;

import org.json.JSONObject;

/** Sends a post the user wrote; the server answers it as the timeline shows it. A failure marks it. */
public class DEPostRecorder extends DEServiceCaller {

    private final DEPost post;

    public DEPostRecorder(Activity activity, DEPost post) {
        super(activity, "timelineService", "createPost");
        this.post = post;
    }

    public DEPost getPost() {
        return post;
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/timelineService.php";
    }

    @Override
    public void doExecute() {
        // Marking happens before super.doExecute, so the post already shows as executing when the
        // request starts.
        post.setOperation(DEPost.Operation.OPERATION_CREATE);
        post.setServiceStatus(DEServiceStatus.EXCECUTING);
        super.doExecute();
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        // Only type and text go to the server; other fields of the post are filled from the
        // answer.
        return new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("postType", post.getPostType())
                .put("contentText", post.getContentText());
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (response.isResponseOk()) {
            // Loading precedes the COMPLETED status, so by the time the post counts as completed
            // it already holds the server's version.
            post.load(json.getJSONObject("data"));
            post.setServiceStatus(DEServiceStatus.COMPLETED);
        } else {
            post.setServiceStatus(DEServiceStatus.ERROR);
        }
    }
}
