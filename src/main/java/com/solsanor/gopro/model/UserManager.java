package com.solsanor.gopro.model;

import android.support.v7.preference.PreferenceManager;

import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.download.MediaDownloadManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Manager to handle connection between an User and gopro stores.
 */
public class UserManager {

    private static UserManager ourInstance = new UserManager();

    public Boolean isUserLoggedIn = false;
    private UserManager() {
        isUserLoggedIn = getUserId() != null;
    }

    public void logout() {
        clearLikedVideoCache();
        TokenManager.saveUserToken(null);
        PreferenceManager.getDefaultSharedPreferences(GoPro.getContext())
                .edit().remove(Constants.PREFERENCES_USER_EMAIL).apply();
        PreferenceManager.getDefaultSharedPreferences(GoPro.getContext())
                .edit().remove(Constants.PREFERENCES_USER_ID).apply();
        // Remove the stored password
        PreferenceManager.getDefaultSharedPreferences(GoPro.getContext())
                .edit().remove(Constants.PREFERENCES_USER).apply();
        // Remove the stored current downloading file
        MediaDownloadManager.reset();
        // Remove temporary stored bitmap
        LocalVideoManager.getInstance().emptyBitmapCacheFolder(true);
        isUserLoggedIn = false;
    }


    public static UserManager getInstance() {
        return ourInstance;
    }

    /**
     * Return the current UserId if an user is logged, null otherwise.
     *
     * @return The current user id
     */
    public String getUserId() {
        return PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getString(Constants.PREFERENCES_USER_ID, null);
    }

    /**
     * Return the current User email.
     *
     * @return The email address
     */
    public String getEmail() {
        return TokenManager.decryptString(PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getString(Constants.PREFERENCES_USER_EMAIL, null));
    }

    /**
     * Perform a log in request.
     *
     * @param email         the user email
     * @param password      the user password
     * @param tokenCallback the callback to be notified at the end of the request
     */
    public void login(final String email, final String password, final TokenManager.TokenCallback tokenCallback) {
        TokenManager.getUserToken(email, password, new TokenManager.TokenCallback() {
            @Override
            public void done(Token token, boolean success, Exception e, int statusCode) {
                if (token != null) {
                    isUserLoggedIn = true;
                    PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).edit().putString(Constants.PREFERENCES_USER_ID, token.ownerId).apply();
                    PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).edit().putString(Constants.PREFERENCES_USER_EMAIL, TokenManager.encryptString(email)).apply();
                    PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).edit().putString(Constants.PREFERENCES_USER, TokenManager.encryptString(password)).apply();
                    tokenCallback.done(token, success, e, statusCode);
                } else {
                    tokenCallback.done(null, false, e, statusCode);
                }
            }
        });
    }

    /**
     * get the current user token with its stored credentials.
     *
     * @param tokenCallback the callback to be notified at the end of the request
     */
    public static void getUserTokenWithCurrentCredential(final TokenManager.TokenCallback tokenCallback) {
        String userEmail = TokenManager.decryptString(PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getString(Constants.PREFERENCES_USER_EMAIL, null));
        String userPassword = TokenManager.decryptString(PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getString(Constants.PREFERENCES_USER, null));

        if (userEmail != null && userPassword != null) {
            TokenManager.getUserToken(userEmail, userPassword, tokenCallback);
        } else {
            tokenCallback.done(null, false, null, 0);
        }
    }

    /**
     * Update the local cache if a video is liked or not from the User point of view.
     *
     * @param videoId       the video id to update
     * @param callbackVideo the callback to be notified at the end of the request
     */
    public void synchUserLikeValueFromServer(final String videoId, final StatManager.CallbackVideo callbackVideo) {
        if (isUserLoggedIn) {
            StatManager.getInstance().isVideoLiked(videoId, new StatManager.CallbackVideoLiked() {
                @Override
                public void done(boolean liked) {
                    modifyLikedVideo(videoId, liked);
                    callbackVideo.done();
                }
            });
        }
    }

    /**
     * Get the information if a video is liked by the current user.
     *
     * @param videoId the video to check information
     * @return true is the video is liked or false if the current video is not liked.
     */
    public boolean isVideoLiked(String videoId) {
        Set<String> liked_videos = PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getStringSet(Constants.PREFERENCES_LIKED_VIDEOS, new HashSet<String>());

        return liked_videos.contains(videoId);
    }

    /**
     * Like / Unlike a video locally.
     *
     * @param videoId the video to update information
     * @param like    true to like the video or false otherwise
     */
    public void modifyLikedVideo(String videoId, boolean like) {
        // Copy the stored set, as the instance returned by the preferences must not be modified
        Set<String> liked_videos = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getStringSet(Constants.PREFERENCES_LIKED_VIDEOS, new HashSet<String>()));

        if (like && !liked_videos.contains(videoId)) {
            liked_videos.add(videoId);
        } else if (!like && liked_videos.contains(videoId)) {
            liked_videos.remove(videoId);
        }

        PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).edit().putStringSet(Constants.PREFERENCES_LIKED_VIDEOS, liked_videos).apply();
    }

    /**
     * Remove all storage about liked videos
     */
    public void clearLikedVideoCache() {
        PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).edit().remove(Constants.PREFERENCES_LIKED_VIDEOS).apply();
    }

}
