/*
 * Deletes a post through removePost. doExecute marks the post as a remove in progress; an ok
 * answer marks it completed and takes it out of the shared timeline holder, while any other answer
 * marks it as an error and leaves it in the timeline. The holder and post are fixed at
 * construction, so each removal needs its own instance.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DETimelineHolder;

import org.json.JSONObject;

/** Removes one's own post; once the server did, it leaves the timeline. A failure marks it. */
public class DEPostRemover extends DEServiceCaller {

    private final DETimelineHolder timelineHolder;
    private final DEPost post;

    public DEPostRemover(Activity activity, DETimelineHolder timelineHolder, DEPost post) {
        super(activity, "timelineService", "removePost");
        this.timelineHolder = timelineHolder;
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
        // Set before super.doExecute, so the post shows the pending removal before the request
        // goes out.
        post.setOperation(DEPost.Operation.OPERATION_REMOVE);
        post.setServiceStatus(DEServiceStatus.EXCECUTING);
        super.doExecute();
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("idPost", post.getIdPost());
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (response.isResponseOk()) {
            post.setServiceStatus(DEServiceStatus.COMPLETED);
            // Removal happens only on success, so a post whose deletion failed stays visible with
            // its ERROR status.
            timelineHolder.removePost(post);
        } else {
            post.setServiceStatus(DEServiceStatus.ERROR);
        }
    }
}
