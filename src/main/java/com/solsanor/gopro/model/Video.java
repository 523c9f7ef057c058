/*
 * Wraps one video's JSON record. initFromJson copies its fields, keeps only non-HLS, non-excluded
 * presets in the selectable lists, and picks a playback URL from the full preset array. getSource
 * prefers a downloaded local file whose path is recorded in shared preferences under a per-video
 * key. Like, view and share updates go through StatManager, after which refreshStats refetches the
 * video through VideoManager, reloads this instance and calls the listeners registered for its id
 * in a static map shared by all instances.
 */
package com.solsanor.gopro.model;

import android.net.Uri;
import android.support.v7.preference.PreferenceManager;

import com.solsanor.generic.utils.JSONUtils;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.R;
import com.solsanor.gopro.download.MediaDownloadManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video {
    private static final int MINIMUM_PRESETS_TO_USE_HLS = 4;
    /**
     * Listener queues keyed by video id. Because the map is static, a refresh from any instance
     * reaches the listeners registered through another instance with the same id.
     */
    private static ConcurrentHashMap<String, ConcurrentLinkedQueue<VideoRefreshCallback>> mVideoRefreshHashMap = new ConcurrentHashMap<>();
    /**
     * Raw record, read by getJson, getAsJson and setSubtitle; refreshStats re-parses the fetched
     * copy's record.
     */
    private JSONObject jsonObject;
    protected String source;
    protected Uri thumbnailUri;
    protected Uri squareThumbnailUri;
    private String username;
    protected String id;
    private int category;
    private int views;
    private int likes;
    private int shares;
    private int durationInSecond;
    /**
     * String resource id, 0 when unset.
     */
    private int subtitle;
    protected Date creationDate;
    private String title;
    private String description;
    private String copyright;
    private String tags;

    /**
     * Parallel to presetTitle: entry i of one list matches entry i of the other.
     */
    private ArrayList<String> presetURL;
    private ArrayList<String> presetTitle;

    /**
     * A null argument leaves every field at its default, including jsonObject.
     */
    public Video(JSONObject jsonVideoObject) {
        if (jsonVideoObject != null) {
            initFromJson(jsonVideoObject);
        }
    }

    /**
     * Also run on an existing instance by refreshStats. Fields whose parsing fails before
     * assignment keep their earlier values.
     */
    public void initFromJson(JSONObject jsonVideoObject) {
        if (jsonVideoObject != null) {
            this.jsonObject = jsonVideoObject;
            this.id = JSONUtils.getString(jsonVideoObject, "key");
            this.title = JSONUtils.getString(jsonVideoObject, "title");
            this.description = JSONUtils.getString(jsonVideoObject, "description");
            this.thumbnailUri = Uri.parse(JSONUtils.getString(jsonVideoObject, "thumb_link"));
            // Both thumbnails come from the same thumb_link value.
            this.squareThumbnailUri = Uri.parse(JSONUtils.getString(jsonVideoObject, "thumb_link"));
            this.likes = JSONUtils.getInt(jsonVideoObject, "likes");
            this.shares = JSONUtils.getInt(jsonVideoObject, "shares");
            this.views = JSONUtils.getInt(jsonVideoObject, "views");
            this.durationInSecond = JSONUtils.getInt(jsonVideoObject, "duration");
            this.subtitle = JSONUtils.getInt(jsonVideoObject, "subtitle");

            // Expects day-month-year followed by hour:minute, parsed in the default time zone;
            // other text leaves creationDate unchanged.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            try {
                this.creationDate = formatter.parse(JSONUtils.getString(jsonVideoObject, "creation_date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                // join keeps string elements quoted, so the array ["a","b"] becomes "a","b" with
                // the quotes included.
                this.tags = jsonVideoObject.getJSONArray("tags").join(",");
            } catch (JSONException ignored) {
            }
            try {
                // If presets is missing, this whole block is skipped and presetURL, presetTitle
                // and source keep their previous values.
                JSONArray array = jsonVideoObject.getJSONArray("presets");
                this.presetURL = new ArrayList<>();
                this.presetTitle = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (!isPathHLS(object.getString("url")) && !isPresetExtensionExcluded(object.getString("url"))) {
                        this.presetURL.add(object.getString("url"));
                        // optString gives an empty title when displayName is absent, so the two
                        // lists stay the same length.
                        this.presetTitle.add(object.optString("displayName"));
                    }
                }

                // Pick the last preset, or the one before it when there are few presets
                int indexHighQualityVideo = array.length() - 1;
                // The index points into the full array, so an entry filtered out above can still
                // become source. For example, 5 presets give index 4, 3 presets give 3 - 1 - 1 =
                // 1, and 1 preset gives -1, which leaves source unchanged.
                if (array.length() < MINIMUM_PRESETS_TO_USE_HLS) {
                    indexHighQualityVideo -= 1;
                }
                if (indexHighQualityVideo >= 0) {
                    this.source = ((JSONObject) array.get(indexHighQualityVideo)).getString("url");
                }

            } catch (JSONException ignored) {
            }
        }
    }

    private boolean isPresetExtensionExcluded(String url) {
        return url.contains("01-720p_SD.mp4") || url.contains("06-2160p_4K_HEVC.mp4");
    }

    public boolean isPathHLS(String url) {
        // This takes the text after the last dot; with no dot, lastIndexOf returns -1 and the
        // whole URL is compared. "x/list.m3u8" gives "m3u8", but "list.m3u8?t=1" gives "m3u8?t=1",
        // which does not match.
        String extension = url.substring(url.lastIndexOf(".") + 1, url.length());

        return extension.equals("m3u8");
    }

    public JSONObject getJson() {
        return jsonObject;
    }

    /**
     * Return the Video as a JSON String.
     *
     * @return The JSONString of the video.
     */
    public String getAsJson() {
        // Needs a Video built from non-null JSON, since jsonObject is otherwise null.
        return jsonObject.toString();
    }

    public String getId() {
        return id;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getTitle() {
        return title;
    }

    public Uri getSquareThumbnailUri() {
        return squareThumbnailUri;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    public int getViews() {
        return views;
    }

    public int getShares() {
        return shares;
    }

    public String getUsername() {
        return username;
    }

    public int getLikes() {
        return likes;
    }

    /**
     * Get the video duration in seconds.
     *
     * @return the duration of the video in second.
     */
    public int getDurationInSecond() {
        return durationInSecond;
    }

    public String getDescription() {
        return description;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getSharingUrl() {
        return "http://www.videogallery.example/autopano-video/autopano-video-gallery/gallery";
    }

    public boolean isSupportLike() {
        return true;
    }

    public boolean isSupportShare() {
        return true;
    }

    public boolean isSupportViews() {
        return true;
    }

    public boolean isSupportReportAbuse() {
        return true;
    }

    public String getSource() {
        // The local file is used only when a path is recorded and MediaDownloadManager reports it
        // downloaded; otherwise this returns the remote URL, which is null if no preset was
        // chosen.
        if (downloadingFilePath() != null && MediaDownloadManager.isFileDownloaded(downloadingFilePath())) {
            return MediaDownloadManager.localFilePath(downloadingFilePath());
        } else {
            return source;
        }
    }

    /**
     * Return the key to use in shared preferences.
     *
     * @return the shared preferences key
     */
    public String storageKey() {
        // For example, id "abc" gives "downloadFile-abc".
        return "downloadFile-" + this.id;
    }

    /**
     * Return the stored path of the downloaded file for this video.
     *
     * @return the current downloaded stored shared preferences
     */
    public String downloadingFilePath() {
        return PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getString(storageKey(), null);
    }

    /**
     * Set the current associated file path for this video.
     *
     * @param value the current associated file path.
     */
    public void setAssociatedDownloadingFile(String value) {
        if (value != null) {
            PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).edit().putString(storageKey(), value).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).edit().remove(storageKey()).apply();
        }
        // Listeners are notified because getSource may now return a different path.
        sendRefreshVideoStats();
    }

    public int getSubtitle() {
        // 0 means unset, so the default string resource id is returned.
        return subtitle != 0 ? subtitle : R.string.videoList_categorySubtitle;
    }

    public void setSubtitle(int subtitle) {
        try {
            // Also written into the JSON, so that getAsJson carries the new value.
            this.jsonObject.put("subtitle", subtitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.subtitle = subtitle;
    }

    /**
     * Array of all preset's URL available for this video.
     *
     * @return the preset's URL list.
     */
    public ArrayList<String> getPresetURL() {
        return presetURL;
    }

    /**
     * Array of all preset's names available for this video.
     *
     * @return the preset's name list
     */
    public ArrayList<String> getPresetTitle() {
        return presetTitle;
    }

    /**
     * Set the stat value for like / dislike.
     */
    public void updateStatLikeOrUnlikeVideo() {
        // Does nothing when no user is signed in. The local liked set is flipped before the server
        // call, so isVideoLiked reflects the change at once.
        if (UserManager.getInstance().isUserLoggedIn) {
            if (UserManager.getInstance().isVideoLiked(id)) {
                UserManager.getInstance().modifyLikedVideo(id, false);

                StatManager.getInstance().dislikeAVideo(id, new StatManager.CallbackVideo() {
                    @Override
                    public void done() {
                        refreshStats();
                    }
                });
            } else {
                UserManager.getInstance().modifyLikedVideo(id, true);

                StatManager.getInstance().likeAVideo(id, new StatManager.CallbackVideo() {
                    @Override
                    public void done() {
                        refreshStats();
                    }
                });
            }
        }
    }

    /**
     * Set the stat value for view.
     *
     * @param progress the amount of time played
     */
    public void updateStatIncreasePlay(long progress) {
        // isSupportViews always returns true, so every call sends the view.
        if (isSupportViews()) {
            StatManager.getInstance().viewAVideo(id, progress, new StatManager.CallbackVideo() {
                @Override
                public void done() {
                    refreshStats();
                }
            });
        }
    }

    /**
     * Set the stat value for share.
     */
    public void updateStatIncreaseShare() {
        StatManager.getInstance().shareAVideo(id, new StatManager.CallbackVideo() {
            @Override
            public void done() {
                refreshStats();
            }
        });
    }

    /**
     * Refresh all stats of this video.
     */
    public void refreshStats() {
        // Listeners are notified even when the fetch returns no video, in which case they see the
        // old values.
        VideoManager.getVideo(id, new VideoManager.CallbackGetVideoFromId() {
            @Override
            public void done(Video video, Exception e) {
                if (video != null) {
                    initFromJson(video.jsonObject);
                }
                sendRefreshVideoStats();
            }
        });
    }

    /**
     * Make a notification that some video stats have changed.
     */
    public void sendRefreshVideoStats() {
        // Every listener for this id receives this instance, even if it registered through another
        // one.
        if (mVideoRefreshHashMap.containsKey(id)) {
            for (VideoRefreshCallback callback : mVideoRefreshHashMap.get(id)) {
                callback.refresh(this);
            }
        }
    }

    /**
     * Register a new listener on video stats change.
     *
     * @param videoRefreshCallback the listener itself.
     */
    public void registerChanges(VideoRefreshCallback videoRefreshCallback) {
        // The first listener for an id creates its queue; a callback registered twice is held
        // twice.
        if (mVideoRefreshHashMap.containsKey(id)) {
            mVideoRefreshHashMap.get(id).add(videoRefreshCallback);
        } else {
            ConcurrentLinkedQueue<VideoRefreshCallback> arrayList = new ConcurrentLinkedQueue<>();
            arrayList.add(videoRefreshCallback);
            mVideoRefreshHashMap.put(id, arrayList);
        }
    }

    /**
     * Remove the listener from Video stat change.
     *
     * @param videoRefreshCallback the listener itself.
     */
    public void unregisterChanges(VideoRefreshCallback videoRefreshCallback) {
        // Removes one occurrence of the callback and drops the id from the map once its queue is
        // empty.
        if (mVideoRefreshHashMap.containsKey(id)) {
            mVideoRefreshHashMap.get(id).remove(videoRefreshCallback);
            if (mVideoRefreshHashMap.get(id).size() == 0) {
                mVideoRefreshHashMap.remove(id);
            }
        }
    }

    public interface VideoRefreshCallback {
        void refresh(Video video);
    }
}
