package com.solsanor.gopro.model;

import com.solsanor.generic.utils.JSONUtils;

import org.json.JSONObject;

/**
 * One entry of public/categories: its key in the response is the id, its object holds "title" and
 * "thumb_link".
 */
public class VideoCategory {

    private String id;
    private String title;
    private String thumbnailURL;

    public VideoCategory(String id, JSONObject jsonCategoryObject) {
        this.id = id;
        this.title = JSONUtils.getString(jsonCategoryObject, "title");
        this.thumbnailURL = JSONUtils.getString(jsonCategoryObject, "thumb_link");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }
}
