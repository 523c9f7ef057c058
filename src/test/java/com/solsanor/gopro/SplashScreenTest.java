package com.solsanor.gopro;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1: the splash routes after one second, to onboarding on a first run and to Main once onboarding
 * is complete (unless onboarding is forced).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private Intent routeAfterSplash() {
        // The logo's first load fades in; unpaused frames would move the clock on their own.
        ShadowChoreographer.setPaused(true);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TestSupport.settle(500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestSupport.settle(600);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensOnboarding() {
        assertEquals(OnBoardingActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
    }

    @Test
    public void completedOnboardingOpensMainUnlessForced() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ONBOARDING_COMPLETE", true).commit();
        assertEquals(MainActivity.class.getName(), routeAfterSplash().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_key_always_show_onboarding", true).commit();
        assertEquals(OnBoardingActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
    }
}
