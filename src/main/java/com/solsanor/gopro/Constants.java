/*
 * Compile-time constants: two API roots, relative request paths with braces marking the values to
 * fill in, shared-preference key names, and a few boolean switches. Every field is implicitly
 * public, static and final, so classes that implement or reference the interface share the same
 * values.
 */
package com.solsanor.gopro;

public interface Constants {
    /**
     * Both flags are fixed at compile time, so changing one means rebuilding.
     */
    boolean API_V2 = true;
    boolean IS_PROD = false;

    String URL_BASE = "https://eyes.example/api";
    String URL_BASE_v2 = "https://vr-staging.example/api/v2";
    /**
     * The same host as URL_BASE_v2 but without the api/v2 path, for addresses that are not API
     * calls.
     */
    String URL_BASE_v2_NO_API = "https://vr-staging.example/";
    /**
     * The email and password go into the path itself rather than into a request body.
     */
    String URL_TOKEN_AUTHORIZE = "token/authorize/{email}/{password}";
    String URL_TOKEN_CHECK = "token/check";
    String URL_TOKEN_REFRESH = "token/refresh";
    String URL_TOKEN_REVOKE = "token/revoke";
    String URL_PUBLIC_PICK_VIDEO = "pick/videos";
    String URL_PUBLIC_PICK_VIDEO_CATEGORIES = "pick/categories";
    String URL_PUBLIC_CATEGORY = "public/categories";
    String URL_PUBLIC_VIDEOS = "public/videos";
    String URL_PUBLIC_VIDEO_DATA = "public/data/{key}";
    String URL_PUBLIC_VIDEO_DETAIL = "public/video/{key}";
    String URL_PUBLIC_SEARCH = "public/videos";
    String URL_PRIVATE_VIDEOS = "private/videos/user/{uid}";
    String URL_LIKE_VIDEO = "stats/like/video/{key}";
    String URL_DISLIKE_VIDEO = "stats/dislike/video/{key}";
    String URL_VIDEO_IS_LIKED = "stats/isliked/video/{key}";
    String URL_VIEW_VIDEO = "stats/view/video/{key}";
    String URL_SHARE_VIDEO = "stats/share/video/{key}";
    String URL_REPORT_ABUSE = "public/abuse/{key}";
    String URL_DEEP_LINK_SHARE_VIDEO = "video/{key}";

    /**
     * Key names under which user, sort, loop and like settings are stored in shared preferences.
     */
    String PREFERENCES_USER_TOKEN = "preferences_user_token";
    String PREFERENCES_USER_ID = "preferences_user_id";
    String PREFERENCES_USER_EMAIL = "preferences_user_email";
    String PREFERENCES_USER = "preferences_user";
    String PREFERENCES_SORT_ORDER = "preferences_sort_order";
    String PREFERENCES_LOCAL_SORT = "preferences_local_sort";
    String PREFERENCES_LOOP_VIDEOS = "preferences_loop_videos";
    String PREFERENCES_LIKED_VIDEOS = "preferences_liked_videos";

    /**
     * Error domain string kept under the name it has here.
     */
    String KOLOREYES_ERROR_DOMAIN_NETWORK = "com.syrovia.error.domain";
    String CONNEXION_AVAILABLE_AGAIN = "connection_available_again";
    /**
     * Both switches default to off.
     */
    boolean TEST_ALWAYS_SHOW_ONBOARDING = false;
    boolean PRINT_JSON_EXCEPTIONS = false;

}
