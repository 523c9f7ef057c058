package com.solsanor.gopro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.onboarding.OnBoardingActivity;

/**
 * First screen. It shows the logo and, after one second, opens either the main screen or
 * onboarding, then finishes itself so back does not return to it.
 */
public class SplashScreen extends GPActivity {
    /**
     * Delay in milliseconds before the next screen opens.
     */
    private static int SPLASH_TIME_OUT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);


        Glide.with(this)
                .load(R.drawable.logo)
                .into((ImageView) findViewById(R.id.imgLogo));
        // A Handler created on the UI thread posts the runnable back to that thread after the
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The main screen opens only when onboarding was completed and the always-show
                // flag is off. Either setting missing counts as false.
                if (getFromSharedPrefs(PREFERENCE_KEY_ONBOARDING_COMPLETE, false) && !getFromSharedPrefs(PREFERENCE_KEY_ALWAYS_SHOW_ONBOARDING, false)) {
                    launchMainActivity();
                } else {
                    launchOnBoardingActivity();
                }
                // Finishing removes the splash from the back stack.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    private void launchMainActivity() {
        Intent i = new Intent(SplashScreen.this, MainActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.back_in, R.anim.alpha_out);
    }

    private void launchOnBoardingActivity() {
        Intent i = new Intent(SplashScreen.this, OnBoardingActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.do_not_move, R.anim.alpha_out);
    }
}
