/*
 * Builds a settings screen from the preferences XML and wires each known preference key to its
 * action. The subtree shown comes from the public rootKey field, so the same class serves the root
 * screen and nested screens such as about and legal. Those entries reopen SettingsActivity with a
 * title and a root key extra. Every lookup is null-checked because a given subtree holds only some
 * of these keys. The three document entries open WebViewSettingsActivity with a bundled asset URL
 * in the same root key extra, while logout and version reflect current user and package state.
 */
package com.solsanor.gopro.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.solsanor.gopro.R;
import com.solsanor.gopro.model.UserManager;
import com.solsanor.gopro.onboarding.OnBoardingActivity;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Must be assigned before the preferences are created; null inflates the whole XML hierarchy.
     */
    public String rootKey;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Uses the field, not the rootKey parameter, to choose the subtree.
        setPreferencesFromResource(R.xml.preferences, this.rootKey);
        final Preference prefLogOut = findPreference("logout");
        if (prefLogOut != null) {
            // Visibility is fixed from the login state when the screen is built and changes
            // afterwards only through the click below.
            prefLogOut.setVisible(UserManager.getInstance().isUserLoggedIn);
            prefLogOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Logs out, then hides the entry since no user remains to log out; returning
                    // true marks the click as handled.
                    UserManager.getInstance().logout();
                    prefLogOut.setVisible(false);
                    return true;
                }

            });
        }
        Preference prefOnboarding = findPreference("onboarding");
        if (prefOnboarding != null) {
            prefOnboarding.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), OnBoardingActivity.class);
                    intent.putExtra("fromSettings", true);
                    startActivity(intent);
                    return true;
                }

            });
        }
        Preference prefAbout = findPreference("about");
        if (prefAbout != null) {
            prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    // Opens a new SettingsActivity limited to the about subtree and titled with
                    // its string resource; the legal entry does the same for legal.
                    intent.putExtra("SETTINGS_TITLE_EXTRA", getString(R.string.setting_root_about));
                    intent.putExtra("SETTINGS_ROOT_KEY_EXTRA", "about");
                    startActivity(intent);
                    return true;
                }

            });
        }
        Preference prefLegal = findPreference("legal");
        if (prefLegal != null) {
            prefLegal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.putExtra("SETTINGS_TITLE_EXTRA", getString(R.string.setting_about_legal));
                    intent.putExtra("SETTINGS_ROOT_KEY_EXTRA", "legal");
                    startActivity(intent);
                    return true;
                }

            });
        }
        Preference prefVersion = findPreference("version");
        if (prefVersion != null) {
            try {
                // Shows the installed versionName of this app's own package as the summary.
                prefVersion.setSummary(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // If the lookup fails, only the stack trace is printed and the summary keeps its
                // XML value.
                e.printStackTrace();
            }
        }
        Preference prefTerms = findPreference("terms");
        if (prefTerms != null) {
            prefTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), WebViewSettingsActivity.class);
                    intent.putExtra("SETTINGS_TITLE_EXTRA", getString(R.string.setting_about_TermsOfUse));
                    // Here the root key extra carries an asset URL rather than a preference key;
                    // license and privacy follow the same pattern.
                    intent.putExtra("SETTINGS_ROOT_KEY_EXTRA", "file:///android_asset/licenses/terms.html");
                    startActivity(intent);
                    return true;
                }

            });
        }
        Preference prefLicense = findPreference("license");
        if (prefLicense != null) {
            prefLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), WebViewSettingsActivity.class);
                    intent.putExtra("SETTINGS_TITLE_EXTRA", getString(R.string.setting_about_LicenseAgreement));
                    intent.putExtra("SETTINGS_ROOT_KEY_EXTRA", "file:///android_asset/licenses/license.html");
                    startActivity(intent);
                    return true;
                }

            });
        }
        Preference prefPrivacy = findPreference("privacy");
        if (prefPrivacy != null) {
            prefPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), WebViewSettingsActivity.class);
                    intent.putExtra("SETTINGS_TITLE_EXTRA", getString(R.string.setting_about_privacyPolicy));
                    intent.putExtra("SETTINGS_ROOT_KEY_EXTRA", "file:///android_asset/licenses/privacy.html");
                    startActivity(intent);
                    return true;
                }

            });
        }
    }
}
