package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline's state for the feed: the rows (a date row before each day's posts, newest first,
 * or the not-found row), the timelines seen and where the loading row goes.
 */
public class DETimelineHolder {

    /** 0 no loading row, 1 loading row on top, 2 loading row at the end. */
    private int loadStatus;
    private final ArrayList<DEPost> postList = new ArrayList<>();
    private final ArrayList<Object> posts = new ArrayList<>();
    private final ArrayList<DETimeline> followedTimelines = new ArrayList<>();

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }

    public List<Object> getPosts() {
        return posts;
    }

    public List<DETimeline> getFollowedTimelines() {
        return followedTimelines;
    }

    public DETimeline getFollowedTimelineById(long idTimeline) {
        for (DETimeline timeline : followedTimelines) {
            if (timeline.getIdTimeline() == idTimeline)
                return timeline;
        }
        return null;
    }

    /** Adds loaded posts, skipping those already shown. */
    public void addPosts(List<DEPost> newPosts) {
        for (DEPost post : newPosts) {
            boolean found = false;
            for (DEPost shown : postList)
                found |= shown.getIdPost() == post.getIdPost();
            if (!found)
                postList.add(post);
        }
        buildRows();
    }

    public void addPost(DEPost post) {
        postList.add(post);
        buildRows();
    }

    public void removePost(DEPost post) {
        postList.remove(post);
        buildRows();
    }

    /** The oldest post loaded; older ones are asked for after it. */
    public long getLastIdPost() {
        return postList.isEmpty() ? 0 : postList.get(postList.size() - 1).getIdPost();
    }

    private void buildRows() {
        postList.sort((a, b) -> b.getPostDate().compareTo(a.getPostDate()));
        posts.clear();
        String day = "";
        for (DEPost post : postList) {
            DEDate date = post.getDay();
            if (!date.toString().equals(day)) {
                posts.add(date);
                day = date.toString();
            }
            posts.add(post);
        }
        if (posts.isEmpty())
            posts.add(new DENotFound());
    }
}
