package com.solsanor.gopro.myvideos;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.R;

/**
 * Hosts MyVideosFragment on its own, so a signed-out user can sign in from another screen. The
 * fragment calls onBackPressed once the user is signed in, which closes this screen.
 */
public class MyVideoActivity extends GPActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("");
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MyVideosFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        closeActivity();
        return true;
    }

    /**
     * Finishes directly: the fragment calls this from its onResume, while the fragment manager is
     * busy, so the default back handling (popping the back stack) would throw.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        setResult(RESULT_OK);
        ActivityCompat.finishAfterTransition(this);
    }
}
