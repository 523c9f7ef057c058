package com.solsanor.gopro.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsanor.gopro.R;

/**
 * First onboarding step: a welcome text, with forward shown from the start, and skip.
 */
public class OnBoardingWelcomeFragment extends OnBoardingFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding_welcome, container, false);
        initView(v);
        setSkipButton(v.findViewById(R.id.skip));
        // initView hides forward; this step has nothing to do before going on.
        showForwardButton(true, false);
        return v;
    }
}
