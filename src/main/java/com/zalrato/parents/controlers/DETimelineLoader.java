/*
 * Requests one page of posts with filters and the paging id fixed at construction, so every page
 * needs a new instance. An ok answer appends the parsed posts and records whether more exist; a
 * failed answer leaves no posts and hasMorePosts false. The caller pages on by passing the last
 * loaded post's id to the next loader.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEPost;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads a page of timeline posts: the newest, or those older than lastIdPost; only the post types
 * of filterPostTypes ("4,13,1") when it is not empty, and, with filterMode "FILTER_PENDING_SURVEYS",
 * only the surveys still to answer.
 */
public class DETimelineLoader extends DEServiceCaller {

    private final String filterPostTypes;
    private final String filterMode;
    private final long lastIdPost;
    private final ArrayList<DEPost> posts = new ArrayList<>();
    /**
     * Stays false on failure, so a failed page reads as the end of the timeline.
     */
    private boolean hasMorePosts;

    public DETimelineLoader(Activity activity, String filterPostTypes, String filterMode, long lastIdPost) {
        super(activity, "timelineService", "getPosts");
        this.filterPostTypes = filterPostTypes;
        this.filterMode = filterMode;
        this.lastIdPost = lastIdPost;
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/timelineService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("filterPostTypes", filterPostTypes)
                .put("filterMode", filterMode)
                .put("lastIdPost", lastIdPost);
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (!response.isResponseOk())
            return;
        JSONObject data = json.getJSONObject("data");
        // A missing "posts" array gives null, which the loop treats as an empty page.
        JSONArray list = data.optJSONArray("posts");
        for (int i = 0; list != null && i < list.length(); i++) {
            DEPost post = new DEPost();
            post.load(list.getJSONObject(i));
            posts.add(post);
        }
        // optBoolean yields false when the key is absent, which stops further paging.
        hasMorePosts = data.optBoolean("hasMorePosts");
    }

    public ArrayList<DEPost> getPosts() {
        return posts;
    }

    public boolean hasMorePosts() {
        return hasMorePosts;
    }
}
