/*
 * Shows one video's details and lets the user play, share, like, report, toggle HMD mode, and
 * download or delete it. onCreate gets the video from the first intent source that matches: a JSON
 * extra, an ACTION_VIEW deep link whose id is fetched through VideoManager, or a local file path
 * wrapped in a LocalVideo. For remote videos the activity registers as the Video's refresh
 * callback and, when a download path exists, as a MediaDownloadManager listener; every source then
 * reaches refresh, which draws all controls and ends with refreshDownloadButton. The enter
 * transition is postponed in onCreate and resumed from refresh once the thumbnail loads or fails,
 * or at once for a local video. onDestroy removes every registration, and a local broadcast
 * receiver closes the screen when the shown local file disappears.
 */
package com.solsanor.gopro.detail;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.solsanor.generic.utils.Connectivity;
import com.solsanor.generic.utils.DrawableUtils;
import com.solsanor.generic.utils.TimeAgo;
import com.solsanor.generic.utils.Units;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.R;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.download.MediaDownloadManager;
import com.solsanor.gopro.download.MediaDownloadManagerListener;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.model.LocalVideo;
import com.solsanor.gopro.model.LocalVideoManager;
import com.solsanor.gopro.model.StatManager;
import com.solsanor.gopro.model.UserManager;
import com.solsanor.gopro.model.Video;
import com.solsanor.gopro.model.VideoManager;
import com.solsanor.gopro.myvideos.MyVideoActivity;
import com.solsanor.gopro.player.VideoPlayerActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailsActivity extends GPActivity implements View.OnClickListener,
        MediaDownloadManagerListener, Video.VideoRefreshCallback {

    /**
     * Intent extra keys read in onCreate. VIDEO_JSON_OBJECT_KEY and VIDEO_LOCAL_PATH_KEY are also
     * written into the player intent in onClick, where the local path value is cut down to the
     * file name.
     */
    public static final String VIDEO_JSON_OBJECT_KEY = "Video_JSON_OBJECT";
    public static final String VIDEO_LOCAL_PATH_KEY = "Video_LOCAL_PATH";
    public static final String VIDEO_LOCAL_SORT_KEY = "localSort";
    public static final String VIDEO_SUPPORT_DOWNLOAD_KEY = "supportDownload";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE = 10;

    /**
     * Set only for an ACTION_VIEW launch; it makes the home item start MainActivity as the root of
     * a fresh task instead of calling closeActivity.
     */
    private boolean mFromDeepLink = false;
    /**
     * Flipped by the HMD button and handed to the player as VIDEO_MODE_HMD; it changes nothing
     * else on this screen.
     */
    private boolean mHMDMode = false;
    /**
     * Read from the intent before refresh runs; when false, refreshDownloadButton hides the
     * download button, its separator and the progress bar.
     */
    private boolean mSupportDownload = false;
    /**
     * Set when like is tapped while signed out; onResume performs the pending like if the user is
     * now logged in, and clears the flag on every resume.
     */
    private boolean mTriedLikeVideo = false;
    /**
     * When true, refresh hides the like and view-count controls whatever the video supports.
     */
    private boolean mLocalSort = false;
    /**
     * The {@link Video} that will be shown.
     */
    private Video mVideo;

    private TextView mTitleView;
    private TextView mDescriptionView;
    private TextView mDateView;
    private ImageView mVideoThumbnailView;
    private TextView mNumberOfViewsView;
    private TextView mNumberOfViewsLabel;
    private View mPlayButton;
    private Button mShareButton;
    private Button mLikeButton;
    private Button mHMDButton;
    private Button mDownloadButton;
    private ProgressBar mDownloadProgressBar;
    private View mShareSeparator;
    private View mLikeSeparator;
    private View mDownloadSeparator;
    private View mHMDSeparator;
    private TextView mReportAbuse;

    /**
     * Created and registered once in onCreate with the LocalBroadcastManager of the application
     * context, then unregistered and set to null in onDestroy.
     */
    private LocalFolderChangedReceiver mLocalFolderChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the enter transition waiting for the thumbnail; refresh starts it again from the
        // Glide callbacks, or directly for a local video.
        ActivityCompat.postponeEnterTransition(this);

        setContentView(R.layout.activity_video_details);

        // The support action bar can be null, so it is configured only when present; the empty
        // title leaves just the custom back indicator.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_button);
            setTitle("");
        }

        mPlayButton = findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);
        mNumberOfViewsView = (TextView) findViewById(R.id.number_of_views_text);
        mNumberOfViewsLabel = (TextView) findViewById(R.id.number_of_views_label);
        mShareButton = (Button) findViewById(R.id.share_button);
        mShareButton.setOnClickListener(this);
        mLikeButton = (Button) findViewById(R.id.like_button);
        mLikeButton.setOnClickListener(this);
        mHMDButton = (Button) findViewById(R.id.hmd_button);
        mHMDButton.setOnClickListener(this);
        mReportAbuse = (TextView) findViewById(R.id.report_abuse);
        mReportAbuse.setOnClickListener(this);
        mDownloadButton = (Button) findViewById(R.id.download_button);
        mDownloadButton.setOnClickListener(this);

        mLikeSeparator = findViewById(R.id.like_separator);
        mShareSeparator = findViewById(R.id.share_separator);
        mHMDSeparator = findViewById(R.id.hmd_separator);
        mDownloadSeparator = findViewById(R.id.download_separator);
        mDownloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);

        mTitleView = (TextView) findViewById(R.id.video_title);
        mDescriptionView = (TextView) findViewById(R.id.video_description);
        mDateView = (TextView) findViewById(R.id.video_date);
        mVideoThumbnailView = (ImageView) findViewById(R.id.video_thumbnail);

        // Both flags must be read before any path below calls refresh, because refresh and
        // refreshDownloadButton read them.
        mSupportDownload = getIntent().getBooleanExtra(VIDEO_SUPPORT_DOWNLOAD_KEY, false);
        mLocalSort = getIntent().getBooleanExtra(VIDEO_LOCAL_SORT_KEY, false);

        // Sources are tried in order (JSON extra, deep link, local path) and the first match wins;
        // an empty string counts as absent, so with no match mVideo stays null and nothing is
        // drawn.
        if (getIntent().getStringExtra(VIDEO_JSON_OBJECT_KEY) != null && !getIntent().getStringExtra(VIDEO_JSON_OBJECT_KEY).isEmpty()) {
            // The video data is already in the intent, so no fetch is needed and loading ends at
            // once.
            stopLoading();
            try {
                mVideo = new Video(new JSONObject(getIntent().getStringExtra(VIDEO_JSON_OBJECT_KEY)));
                // Registers this activity as the Video's refresh callback, so later changes to the
                // video come back through refresh.
                mVideo.registerChanges(this);
                // The like state is fetched from the server asynchronously, so the button is
                // recoloured again when the answer arrives, after refresh has already drawn it
                // once.
                UserManager.getInstance().synchUserLikeValueFromServer(mVideo.getId(), new StatManager.CallbackVideo() {
                    @Override
                    public void done() {
                        refreshLikeButton();
                    }
                });
                // A video with a download path already set is rejoined to the manager, so an
                // ongoing download keeps moving the progress bar on this screen.
                if (mVideo.downloadingFilePath() != null) {
                    MediaDownloadManager.registerDownloadingListener(mVideo.downloadingFilePath(), this);
                }
                refresh(mVideo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            mFromDeepLink = true;
            Uri uri = getIntent().getData();
            // Get id from uri
            String videoId = uri.getLastPathSegment();
            getVideoFromId(videoId);
        } else if (getIntent().getStringExtra(VIDEO_LOCAL_PATH_KEY) != null && !getIntent().getStringExtra(VIDEO_LOCAL_PATH_KEY).isEmpty()) {
            stopLoading();
            // A LocalVideo is not registered for changes or downloads; its download button state
            // comes from the instanceof LocalVideo checks instead.
            mVideo = new LocalVideo(getIntent().getStringExtra(VIDEO_LOCAL_PATH_KEY));
            refresh(mVideo);
        }

        // The null check keeps the receiver from being registered twice on the same activity
        // instance.
        if (mLocalFolderChangedReceiver == null) {
            mLocalFolderChangedReceiver = new LocalFolderChangedReceiver();
            LocalBroadcastManager.getInstance(GoPro.getContext()).registerReceiver(mLocalFolderChangedReceiver, new IntentFilter(LocalVideoManager.LOCAL_FOLDER_CONTENT_CHANGED));
        }
    }

    /**
     * Fetches the video asynchronously. On success it repeats the JSON path's setup (change
     * callback, like sync, download listener, refresh). On failure a dialog explains the cause: a
     * missing video when the device is online, no internet when it is offline. OK closes the
     * screen through onBackPressed; Retry dismisses the dialog and calls this method again with
     * the same id, which starts loading again.
     */
    private void getVideoFromId(final String videoId) {
        startLoading();
        VideoManager.getVideo(videoId, new VideoManager.CallbackGetVideoFromId() {
            @Override
            public void done(Video video, Exception e) {
                stopLoading();
                if (video != null) {
                    mVideo = video;
                    mVideo.registerChanges(VideoDetailsActivity.this);
                    UserManager.getInstance().synchUserLikeValueFromServer(mVideo.getId(), new StatManager.CallbackVideo() {
                        @Override
                        public void done() {
                            refreshLikeButton();
                        }
                    });
                    if (mVideo.downloadingFilePath() != null) {
                        MediaDownloadManager.registerDownloadingListener(mVideo.downloadingFilePath(), VideoDetailsActivity.this);
                    }
                    refresh(mVideo);
                } else {
                    new AlertDialog.Builder(VideoDetailsActivity.this, R.style.AppTheme_PopupOverlay)
                            .setTitle(R.string.common_error_title)
                            .setMessage(Connectivity.hasInternetConnection(VideoDetailsActivity.this) ? R.string.videoDetail_error_deep_link_does_not_exist : R.string.noInternet_subtitle)
                            .setNegativeButton(R.string.android_common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    onBackPressed();
                                }
                            })
                            .setPositiveButton(R.string.android_action_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getVideoFromId(videoId);
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the download manager and the video's change callbacks, so
        // neither calls back into a destroyed screen.
        MediaDownloadManager.unregisterDownloadListener(this);
        if (mVideo != null) {
            mVideo.unregisterChanges(this);
        }
        if (mLocalFolderChangedReceiver != null) {
            // An IllegalArgumentException from unregistering is only printed, and the field is
            // cleared afterwards in either case.
            try {
                LocalBroadcastManager.getInstance(GoPro.getContext()).unregisterReceiver(mLocalFolderChangedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mLocalFolderChangedReceiver = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item has an action, but true is returned for every item, so all menu
        // selections are treated as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mFromDeepLink) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK drops the current task, so MainActivity becomes its
                    // only screen, and this activity is finished as well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    closeActivity();
                }
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs when the user comes back from the screen opened by a signed-out like tap. If the
        // user is still not logged in, the pending like is dropped, because the flag is cleared on
        // every resume.
        if (mTriedLikeVideo && UserManager.getInstance().isUserLoggedIn) {
            // Just signed in from a like action, do the like
            mVideo.updateStatLikeOrUnlikeVideo();
            refreshLikeButton();
        }
        mTriedLikeVideo = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        closeActivity();
        return true;
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Shared exit path for back, up and home (when not from a deep link): it returns RESULT_OK and
     * finishes after the transition so the return animation can play.
     */
    private void closeActivity() {
        setResult(RESULT_OK);
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; every case except the HMD toggle acts on mVideo.
        switch (v.getId()) {
            case R.id.play_button:
                Intent playVideoIntent = new Intent(VideoDetailsActivity.this, VideoPlayerActivity.class);
                // A local video passes only the text after the last '/', for example
                // "/sdcard/clips/a.mp4" gives "a.mp4"; a path with no slash gives index -1 + 1 = 0
                // and so the whole string. Remote videos pass their full JSON.
                if (mVideo instanceof LocalVideo) {
                    String path = mVideo.getSource();
                    playVideoIntent.putExtra(VIDEO_LOCAL_PATH_KEY, path.substring(path.lastIndexOf('/') + 1));
                } else {
                    playVideoIntent.putExtra(VIDEO_JSON_OBJECT_KEY, mVideo.getAsJson());
                }
                playVideoIntent.putExtra(VideoPlayerActivity.VIDEO_MODE_HMD, mHMDMode);
                startActivity(playVideoIntent);
                break;
            case R.id.share_button:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The link is built by replacing "{key}" in the deep link template with the video
                // id. The shared text is the formatted message (with the title, or the default
                // title when it is null), a newline, then the link.
                String url = "https://vr.staging.video.example/" + Constants.URL_DEEP_LINK_SHARE_VIDEO.replace("{key}", mVideo.getId() + "");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.videoDetail_shareMessage, mVideo.getTitle() != null ? mVideo.getTitle() : getString(R.string.videoDetail_shareDefaultTitle)) + "\n" + url);
                sendIntent.setType("*/*");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.videoDetail_sharedButtonTitle)));
                // The share is counted as soon as the chooser is launched, whether or not the user
                // completes it.
                mVideo.updateStatIncreaseShare();
                break;
            case R.id.like_button:
                // When logged in, the like is toggled and the button recoloured at once; otherwise
                // the attempt is remembered and MyVideoActivity is opened, and onResume finishes
                // the like.
                if (UserManager.getInstance().isUserLoggedIn) {
                    mVideo.updateStatLikeOrUnlikeVideo();
                    refreshLikeButton();
                } else {
                    mTriedLikeVideo = true;
                    Intent intentsignin = new Intent(VideoDetailsActivity.this, MyVideoActivity.class);
                    startActivity(intentsignin);
                }
                break;
            case R.id.hmd_button:
                // Each tap flips the mode; the icon and text are tinted GPGopro when on and
                // GPWhite when off.
                mHMDMode = !mHMDMode;
                Drawable hmdIconDrawable = getResources().getDrawable(R.drawable.hmd_empty);
                if (mHMDMode) {
                    mHMDButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getTintedDrawable(hmdIconDrawable, getResources().getColor(R.color.GPGopro)), null, null);
                    mHMDButton.setTextColor(getResources().getColor(R.color.GPGopro));
                } else {
                    mHMDButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getTintedDrawable(hmdIconDrawable, getResources().getColor(R.color.GPWhite)), null, null);
                    mHMDButton.setTextColor(getResources().getColor(R.color.GPWhite));
                }
                break;
            case R.id.report_abuse:
                Intent reportAbuseIntent = new Intent(VideoDetailsActivity.this, ReportAbuseActivity.class);
                // The id is passed to the report screen as a string.
                reportAbuseIntent.putExtra(ReportAbuseActivity.REPORT_VIDEO_EXTRA, mVideo.getId() + "");
                startActivity(reportAbuseIntent);
                break;
            case R.id.download_button:
                // Uses the same three states as refreshDownloadButton. A downloaded or local video
                // asks to delete, a running download asks to cancel, and any other video checks
                // the write permission before offering qualities. Deleting a local video removes
                // the file and closes the screen. A remote delete goes through
                // MediaDownloadManager, whose didDelete callback redraws the button and clears the
                // download path.
                if ((mVideo.downloadingFilePath() != null && MediaDownloadManager.isFileDownloaded(mVideo.downloadingFilePath())) || mVideo instanceof LocalVideo) {
                    new AlertDialog.Builder(VideoDetailsActivity.this, R.style.AppTheme_PopupOverlay)
                            .setMessage(R.string.videoDetail_downloadDeleteConfirmationMessage)
                            .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mVideo instanceof LocalVideo) {
                                        new File(mVideo.getSource()).delete();
                                        onBackPressed();
                                    } else {
                                        MediaDownloadManager.deleteDownload(mVideo.downloadingFilePath());
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.common_no), null).show();
                } else if (mVideo.downloadingFilePath() != null && MediaDownloadManager.isFileDownloading(mVideo.downloadingFilePath())) {
                    // Confirms before cancelling; the manager's didCancel callback then redraws
                    // the button and clears the download path.
                    new AlertDialog.Builder(VideoDetailsActivity.this, R.style.AppTheme_PopupOverlay)
                            .setMessage(R.string.videoDetail_downloadCancelConfirmationMessage)
                            .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mVideo instanceof LocalVideo) {
                                        new File(mVideo.getSource()).delete();
                                        onBackPressed();
                                    } else {
                                        MediaDownloadManager.cancelDownload(mVideo.downloadingFilePath());
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.common_no), null).show();
                } else {
                    // Without the permission the request is made, and onRequestPermissionsResult
                    // continues to the quality dialog if it is granted.
                    int permissionCheck = ContextCompat.checkSelfPermission(VideoDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        chooseDownloadQuality();
                    } else {
                        ActivityCompat.requestPermissions(VideoDetailsActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE);
                    }
                }
                break;
        }
    }

    /**
     * Lists the preset titles and uses the chosen index i to pick the preset URL at the same
     * position, so both lists must be in the same order and have the same length. The chosen URL
     * becomes the video's download path, and the listener is registered for it before downloadFile
     * starts, so updates for this download reach this screen.
     */
    private void chooseDownloadQuality(){
        new MaterialDialog.Builder(VideoDetailsActivity.this)
                .title(R.string.videoDetail_downloadSelectVideoMessage)
                .items(mVideo.getPresetTitle())
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        mVideo.setAssociatedDownloadingFile(mVideo.getPresetURL().get(i));
                        MediaDownloadManager.registerDownloadingListener(mVideo.downloadingFilePath(), VideoDetailsActivity.this);
                        MediaDownloadManager.downloadFile(mVideo.downloadingFilePath(), mVideo.getAsJson());
                    }
                })
                .alwaysCallSingleChoiceCallback()
                .show();
    }

    private void refreshLikeButton() {
        // Only the tint and text colour change here; the like count text is set in refresh.
        Drawable thumbIconDrawabe = getResources().getDrawable(R.drawable.thumbs_empty);
        // The liked state is looked up by the id as a string: GPGopro when liked, GPWhite when
        // not.
        if (UserManager.getInstance().isVideoLiked(mVideo.getId() + "")) {
            // user like video
            mLikeButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getTintedDrawable(thumbIconDrawabe, getResources().getColor(R.color.GPGopro)), null, null);
            mLikeButton.setTextColor(getResources().getColor(R.color.GPGopro));
        } else {
            mLikeButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getTintedDrawable(thumbIconDrawabe, getResources().getColor(R.color.GPWhite)), null, null);
            mLikeButton.setTextColor(getResources().getColor(R.color.GPWhite));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the write-storage request code is handled; other codes fall through and do nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the local video watch is started before the quality dialog is
                    // shown.
                    LocalVideoManager.getInstance().startWatch();
                    chooseDownloadQuality();
                } else {
                    // A denied or cancelled request (empty results) only shows a toast; nothing is
                    // downloaded.
                    Toast.makeText(this, R.string.android_error_download_not_authorized, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    // Media download callback
    @Override
    public void downloadManagerDownloadDidStart(String fileTitle) {
        // Every download callback ignores fileTitle and redraws the button from the manager's
        // state for this video's own download path.
        refreshDownloadButton();
    }

    @Override
    public void downloadManagerDownloadProgressDidChange(String fileTitle, Double progress) {
        refreshDownloadButton();
    }

    @Override
    public void downloadManagerDownloadDidFinish(String fileTitle) {
        refreshDownloadButton();
    }

    @Override
    public void downloadManagerDownloadDidDelete(String fileTitle) {
        refreshDownloadButton();
        // Clearing the path after the redraw means the next tap falls into the plain download
        // state, and chooseDownloadQuality assigns a new path.
        mVideo.setAssociatedDownloadingFile(null);
    }

    @Override
    public void downloadManagerDownloadDidCancel(String fileTitle) {
        refreshDownloadButton();
        // As on delete, the path is cleared so the next download starts from the quality dialog.
        mVideo.setAssociatedDownloadingFile(null);
    }


    // Video callback
    @Override
    public void refresh(Video video) {
        // Both the first draw from onCreate and getVideoFromId and the Video change callback. It
        // stores the given video, then sets each control's visibility and text from the video's
        // support flags, and ends by redrawing the download button.
        mVideo = video;
        // Like and view counts need both support from the video and mLocalSort being false; share
        // and report abuse below depend only on the video's support flags.
        if (mVideo.isSupportLike() && !mLocalSort) {
            mLikeButton.setVisibility(View.VISIBLE);
            mLikeSeparator.setVisibility(View.VISIBLE);
            mLikeButton.setText(Units.formatNumber(mVideo.getLikes()));
            refreshLikeButton();
        } else {
            mLikeButton.setVisibility(View.GONE);
            mLikeSeparator.setVisibility(View.GONE);
        }

        if (mVideo.isSupportViews() && !mLocalSort) {
            mNumberOfViewsView.setVisibility(View.VISIBLE);
            mNumberOfViewsLabel.setVisibility(View.VISIBLE);
            mNumberOfViewsView.setText(Units.formatNumber(mVideo.getViews()));
        } else {
            mNumberOfViewsView.setVisibility(View.GONE);
            mNumberOfViewsLabel.setVisibility(View.GONE);
        }

        if (mVideo.isSupportShare()) {
            mShareButton.setVisibility(View.VISIBLE);
            mShareSeparator.setVisibility(View.VISIBLE);
        } else {
            mShareButton.setVisibility(View.GONE);
            mShareSeparator.setVisibility(View.GONE);
        }

        if (mVideo.isSupportReportAbuse()) {
            mReportAbuse.setVisibility(View.VISIBLE);
        } else {
            mReportAbuse.setVisibility(View.GONE);
        }
        // The creation date is shown as relative time, computed by TimeAgo from its millisecond
        // timestamp.
        mDateView.setText(getResources().getString(R.string.videoDetail_uploadedMessage, TimeAgo.getTimeAgo(mVideo.getCreationDate().getTime(), this)));
        mTitleView.setText(mVideo.getTitle());
        // A null, empty or literal "null" (any case) description hides the view.
        if (mVideo.getDescription() != null && !mVideo.getDescription().equalsIgnoreCase("null") && !mVideo.getDescription().isEmpty()) {
            mDescriptionView.setText(mVideo.getDescription());
        } else {
            mDescriptionView.setVisibility(View.GONE);
        }
        if (mVideo.getSquareThumbnailUri() != null) {
            // The remote thumbnail is loaded through the authenticated GlideUrl. Both listener
            // callbacks resume the postponed transition, and returning false lets Glide go on with
            // its normal handling of the image or the error.
            Glide.with(this).load(GPRestAPI.getGlideUrlWithAuthentication(mVideo.getSquareThumbnailUri().toString())).listener(new RequestListener<GlideUrl, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                    ActivityCompat.startPostponedEnterTransition(VideoDetailsActivity.this);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    ActivityCompat.startPostponedEnterTransition(VideoDetailsActivity.this);
                    return false;
                }
            }).into(mVideoThumbnailView);
        } else if (mVideo instanceof LocalVideo) {
            // A local thumbnail is not waited for; the transition is started right after the load
            // is queued.
            Glide.with(this).load(((LocalVideo) mVideo).getLocalSquareThumbnailUri()).into(mVideoThumbnailView);
            ActivityCompat.startPostponedEnterTransition(this);
        }
        // Runs last, so the download controls always match the video that was just stored.
        refreshDownloadButton();
    }

    private void refreshDownloadButton() {
        // Shows one of three states, checked in the same order as the click handler: delete for a
        // finished download or any local video, cancel with a progress bar during a download, and
        // plain download otherwise.
        if (mSupportDownload) {
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadSeparator.setVisibility(View.VISIBLE);
            Drawable downloadIconDrawabe = getResources().getDrawable(R.drawable.download);
            if ((mVideo.downloadingFilePath() != null && MediaDownloadManager.isFileDownloaded(mVideo.downloadingFilePath())) || mVideo instanceof LocalVideo) {
                mDownloadButton.setText(getString(R.string.videoDetail_downloadDeleteButtonTitle));
                mDownloadProgressBar.setVisibility(View.GONE);
                mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getTintedDrawable(downloadIconDrawabe, getResources().getColor(R.color.GPGopro)), null, null);
                mDownloadButton.setTextColor(getResources().getColor(R.color.GPGopro));
            } else if (mVideo.downloadingFilePath() != null && MediaDownloadManager.isFileDownloading(mVideo.downloadingFilePath())) {
                mDownloadButton.setText(getString(R.string.videoDetail_downloadCancelButtonTitle));
                mDownloadProgressBar.setVisibility(View.VISIBLE);
                // The manager's progress is scaled to a percent and truncated, for example 0.427
                // gives 42 and 0.999 gives 99.
                mDownloadProgressBar.setProgress((int) (100 * MediaDownloadManager.downloadProgress(mVideo.downloadingFilePath())));
                mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getTintedDrawable(downloadIconDrawabe, getResources().getColor(R.color.GPGopro)), null, null);
                mDownloadButton.setTextColor(getResources().getColor(R.color.GPGopro));
            } else {
                mDownloadButton.setText(getString(R.string.videoDetail_downloadButtonTitle));
                mDownloadProgressBar.setVisibility(View.GONE);
                mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getTintedDrawable(downloadIconDrawabe, getResources().getColor(R.color.GPWhite)), null, null);
                mDownloadButton.setTextColor(getResources().getColor(R.color.GPWhite));
            }
        } else {
            mDownloadButton.setVisibility(View.GONE);
            mDownloadSeparator.setVisibility(View.GONE);
            mDownloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Inner, non-static class so it can read mVideo; it reacts to the local folder change
     * broadcast.
     */
    public class LocalFolderChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the screen only when the shown video is local and its file no longer exists,
            // for example after a delete confirmed on this screen; remote videos are never
            // affected.
            if (mVideo != null && mVideo instanceof LocalVideo && !new File(mVideo.getSource()).exists()) {
                onBackPressed();
            }
        }
    }
}
