package com.solsanor.gopro.settings;

import android.os.Bundle;

import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.R;

/**
 * Shows one screen of R.xml.preferences in a SettingsFragment. Reads "SETTINGS_TITLE_EXTRA" for
 * the title and "SETTINGS_ROOT_KEY_EXTRA" for the preference key to root the screen at.
 */
public class SettingsActivity extends GPActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getIntent().getStringExtra("SETTINGS_TITLE_EXTRA"));

        // Always a new fragment: the root key must be set before the fragment is created, which a
        // fragment restored after recreation has already been.
        SettingsFragment fragment = new SettingsFragment();
        fragment.rootKey = getIntent().getStringExtra("SETTINGS_ROOT_KEY_EXTRA");
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
