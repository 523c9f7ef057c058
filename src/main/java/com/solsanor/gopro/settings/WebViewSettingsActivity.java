package com.solsanor.gopro.settings;

import android.os.Bundle;
import android.webkit.WebView;

import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.R;

/**
 * Shows a page in a WebView. Reads "SETTINGS_TITLE_EXTRA" for the title and
 * "SETTINGS_ROOT_KEY_EXTRA" for the URL to load (an asset page such as
 * file:///android_asset/licenses/terms.html).
 */
public class WebViewSettingsActivity extends GPActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getIntent().getStringExtra("SETTINGS_TITLE_EXTRA"));

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl(getIntent().getStringExtra("SETTINGS_ROOT_KEY_EXTRA"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
