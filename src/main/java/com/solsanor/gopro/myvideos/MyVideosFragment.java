/*
 * Shows the signed-in user's video list, or a login and sign-up prompt when no user is logged in.
 * Each resume checks UserManager to build or drop the content adapter and to swap the connected
 * and not-connected views. When a user is logged in, the first load waits for a read-storage
 * permission check. That permission is requested at most once per process, because the flag that
 * records the request is static. A local broadcast receiver reloads the list whenever the local
 * video folder changes. It is registered in onCreateView and unregistered in onDestroy. An options
 * dialog saves a sort order or a local filter to the default shared preferences and then rebuilds
 * and reloads the list.
 */
package com.solsanor.gopro.myvideos;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solsanor.generic.fragment.SortedVideosFragment;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.R;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.detail.VideoDetailsActivity;
import com.solsanor.gopro.explore.OnVideoSelectedListener;
import com.solsanor.gopro.explore.VideoViewHolder;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.model.LocalVideo;
import com.solsanor.gopro.model.LocalVideoManager;
import com.solsanor.gopro.model.MyVideoManager;
import com.solsanor.gopro.model.UserManager;
import com.solsanor.gopro.model.Video;

import java.util.ArrayList;

public class MyVideosFragment extends SortedVideosFragment implements View.OnClickListener {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * answer.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ = 11;
    private LocalFolderChangedReceiver mLocalFolderChangedReceiver;
    /**
     * Opens the detail screen with download support always enabled. The adapter's localVideo flag
     * is passed through as the local sort key. A LocalVideo sends only its file name, and any
     * other video sends its JSON form.
     */
    protected OnVideoSelectedListener mVideoSelectedListener = new OnVideoSelectedListener() {
        @Override
        public void onVideoSelected(RecyclerViewWithHeaderAdapter adapter, Video video, boolean localVideo, VideoViewHolder holder) {
            Intent intentVideoDetail = new Intent(getContext(), VideoDetailsActivity.class);
            intentVideoDetail.putExtra(VideoDetailsActivity.VIDEO_SUPPORT_DOWNLOAD_KEY, true);
            intentVideoDetail.putExtra(VideoDetailsActivity.VIDEO_LOCAL_SORT_KEY, localVideo);
            if (video instanceof LocalVideo) {
                String path = video.getSource();
                // Keeps the text after the last slash, so a source ending in "/DCIM/clip.mp4"
                // becomes "clip.mp4". If there is no slash, lastIndexOf gives -1, so the substring
                // starts at 0 and the whole source is kept.
                path = path.substring(path.lastIndexOf('/') + 1);
                intentVideoDetail.putExtra(VideoDetailsActivity.VIDEO_LOCAL_PATH_KEY, path);
            } else {
                intentVideoDetail.putExtra(VideoDetailsActivity.VIDEO_JSON_OBJECT_KEY, video.getAsJson());
            }
            startActivity(intentVideoDetail);
        }
    };
    private View mNotConnectedView;
    private View mConnectedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = super.onCreateView(inflater, container, savedInstanceState);
        // onCreateView can run again for the same instance when its view is recreated. The null
        // check keeps it to one registration until onDestroy clears the field.
        if (mLocalFolderChangedReceiver == null) {
            mLocalFolderChangedReceiver = new LocalFolderChangedReceiver();
            LocalBroadcastManager.getInstance(GoPro.getContext()).registerReceiver(mLocalFolderChangedReceiver, new IntentFilter(LocalVideoManager.LOCAL_FOLDER_CONTENT_CHANGED));
        }
        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocalFolderChangedReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(GoPro.getContext()).unregisterReceiver(mLocalFolderChangedReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        // Clearing the field lets a later onCreateView register a new receiver instead of skipping
        // registration.
        mLocalFolderChangedReceiver = null;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_myvideos;
    }


    @Override
    protected void initBinding(View v) {
        super.initBinding(v);
        v.findViewById(R.id.login).setOnClickListener(this);
        v.findViewById(R.id.signup).setOnClickListener(this);
        mNotConnectedView = v.findViewById(R.id.not_connected_view);
        mConnectedView = v.findViewById(R.id.connected_view);
        // The subtitle depends on the host: MainActivity gets the login explanation, and any other
        // host gets the "like" variant.
        if (getActivity() instanceof MainActivity) {
            ((TextView) v.findViewById(R.id.subtitle)).setText(getString(R.string.android_userLogin_explanationSubtitle));
        } else {
            ((TextView) v.findViewById(R.id.subtitle)).setText(getString(R.string.userLogin_explanationSubtitleLike));
        }
    }

    /**
     * Returns null when no user is logged in; onResume also clears mContentAdapter in that case.
     */
    @Override
    protected RecyclerViewWithHeaderAdapter getContentAdapter() {
        MyVideoRecyclerViewAdapter myVideoRecyclerViewAdapter = null;
        if (UserManager.getInstance().isUserLoggedIn) {
            myVideoRecyclerViewAdapter = new MyVideoRecyclerViewAdapter(getContext(), new MyVideoManager());
            myVideoRecyclerViewAdapter.setOnVideoSelectedListener(mVideoSelectedListener);
        }
        return myVideoRecyclerViewAdapter;
    }

    /**
     * Static, so the permission dialog is shown at most once per process across all instances.
     * After that, resumes load without asking again, whether or not the permission was granted.
     */
    private static boolean mPermissionsAsked = false;
    /**
     * Per instance: each new fragment, and each sign-in, loads its data once on its first eligible
     * resume.
     */
    private boolean mFirstLoadDone = false;

    @Override
    public void onResume() {
        // When logged in, the recycler is built only if no adapter exists. When logged out, the
        // adapter is dropped and mFirstLoadDone is reset, so a later sign-in triggers a new first
        // load.
        if (UserManager.getInstance().isUserLoggedIn) {
            if (mContentAdapter == null) {
                initContentRecyclerView();
            }
        } else {
            mContentAdapter = null;
            mFirstLoadDone = false;
        }
        super.onResume();
        // Makes onCreateOptionsMenu run again, so the sort menu appears or disappears with the
        // login state.
        this.getActivity().invalidateOptionsMenu();

        //DISPLAY
        if (UserManager.getInstance().isUserLoggedIn) {
            // A hidden connected view while logged in means the login prompt was showing. Inside
            // MyVideoActivity that closes the screen through back; elsewhere it starts the first
            // load.
            if (mConnectedView.getVisibility() == View.GONE) {
                if (getActivity() instanceof MyVideoActivity) {
                    getActivity().onBackPressed();
                } else {
                    loadFirstWithPermission();
                }
            } else {
                loadFirstWithPermission();
            }
            mConnectedView.setVisibility(View.VISIBLE);
            mNotConnectedView.setVisibility(View.GONE);
        } else {
            mConnectedView.setVisibility(View.GONE);
            mNotConnectedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the permission is missing and has never been asked for, this requests it, and loading
     * then happens in onRequestPermissionsResult. Otherwise it loads only once per instance,
     * guarded by mFirstLoadDone.
     */
    private void loadFirstWithPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The request path leaves mFirstLoadDone false. The resume that follows the system dialog
        // therefore reaches the else branch and loads again.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && !mPermissionsAsked) {
            mPermissionsAsked = true;
            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ);
        } else {
            if (!mFirstLoadDone) {
                mFirstLoadDone = true;
                loadFirstData();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Sign-up opens the login_url resource in an external viewer through ACTION_VIEW; login
        // starts LoginActivity.
        switch (v.getId()) {
            case R.id.signup:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.login_url)));
                startActivity(i);
                break;
            case R.id.login:
                Intent intentLogin = new Intent(getContext(), LoginActivity.class);
                getContext().startActivity(intentLogin);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The sort menu is inflated only for a logged-in user, matching the views shown in
        // onResume.
        if (UserManager.getInstance().isUserLoggedIn) {
            inflater.inflate(R.menu.menu_category, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here.
        switch (item.getItemId()) {
            case R.id.action_order:
                displaySortAndLocalOptions();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ: {
                // An empty grantResults array counts as a denial. Only a grant starts the local
                // folder watch. Both outcomes load the data, so remote videos still appear without
                // storage access.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocalVideoManager.getInstance().startWatch();
                } else {
                    Toast.makeText(getActivity(), R.string.android_error_local_not_authorized, Toast.LENGTH_SHORT).show();
                }
                loadFirstData();
                break;
            }
        }

    }

    /**
     * Reloads the whole list each time the local folder content changes; it calls the enclosing
     * fragment's loadFirstData.
     */
    public class LocalFolderChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFirstData();
        }
    }

    /**
     * Row layout is positions 0 to 2 for the sort titles, 3 for a blank separator, and 4 and 5 for
     * the "all videos" and "local videos" filters. getView and the dialog callback depend on these
     * fixed positions.
     */
    public class OptionsAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> values;

        public OptionsAdapter(Context context) {
            // The superclass gets no backing list. getCount and getView read the values list
            // directly.
            super(context, R.layout.row_item_option);
            this.context = context;
            values = new ArrayList<>();
            for (CharSequence title : sortingOptionsTitles()) {
                values.add(title.toString());
            }
            // add space
            values.add("");
            values.add(getString(R.string.filter_mediaFilter_allMyVideos));
            values.add(getString(R.string.filter_mediaFilter_localVideos));
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View rowView = convertView;
            // A layout is chosen only when a row is first inflated, and row 3 gets the
            // no-selection layout. A recycled row keeps its old layout, so the radio state below
            // is set on every call.
            if (convertView == null) {
                int rowViewRessource = R.layout.row_item_option;
                if (position == 3) {
                    rowViewRessource = R.layout.row_item_option_no_selec;
                }
                rowView = LayoutInflater.from(context).inflate(rowViewRessource, parent, false);
            }

            TextView textView = (TextView) rowView.findViewById(R.id.title);
            textView.setText(values.get(position));
            // A row is checked if its position equals the saved sort index, or if its position
            // minus 4 equals the saved local filter. With both preferences at the default 0, rows
            // 0 and 4 are checked. With sort 2 and local 1, rows 2 and 5 are checked.
            if (position == PreferenceManager.getDefaultSharedPreferences(MyVideosFragment.this.getActivity()).getInt(Constants.PREFERENCES_SORT_ORDER, 0) || position - 4 == PreferenceManager.getDefaultSharedPreferences(MyVideosFragment.this.getActivity()).getInt(Constants.PREFERENCES_LOCAL_SORT, 0)) {
                ((RadioButton) rowView.findViewById(R.id.control)).setChecked(true);
                rowView.findViewById(R.id.control).setVisibility(View.VISIBLE);
            } else {
                // The blank separator row never shows a radio button.
                if (position == 3) {
                    rowView.findViewById(R.id.control).setVisibility(View.GONE);
                } else {
                    ((RadioButton) rowView.findViewById(R.id.control)).setChecked(false);
                    rowView.findViewById(R.id.control).setVisibility(View.VISIBLE);
                }
            }
            return rowView;
        }

        @Override
        public int getCount() {
            return values.size();
        }
    }

    /**
     * Selecting an option persists it, rebuilds the recycler and reloads the list, then dismisses
     * the dialog.
     */
    public void displaySortAndLocalOptions() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.android_explore_sort_title)
                .adapter(new OptionsAdapter(getContext()), new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Rows below 3 are sort orders. Row 3 is the blank separator and does
                        // nothing, leaving the dialog open.
                        if (which < 3) {
                            mCurrentSortOrderIndex = which;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putInt(Constants.PREFERENCES_SORT_ORDER, which);
                            edit.apply();
                            initContentRecyclerView();
                            loadFirstData();
                            dialog.dismiss();
                        } else if (which > 3) {
                            // Moves the row index into filter range, so row 4 gives local index 0
                            // and row 5 gives 1; the same offset is used by getView.
                            which = which - 4;
                            mCurrentLocalSortIndex = which;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putInt(Constants.PREFERENCES_LOCAL_SORT, which);
                            edit.apply();
                            initContentRecyclerView();
                            loadFirstData();
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }
}
