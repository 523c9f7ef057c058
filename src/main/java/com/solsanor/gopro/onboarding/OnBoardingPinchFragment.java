package com.solsanor.gopro.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsanor.gopro.R;

/**
 * Pinch step: asks the user to pinch out. OnBoardingActivity asks for more between FOV 140 and
 * 200 and shows forward above 200.
 */
public class OnBoardingPinchFragment extends OnBoardingFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding_pinch, container, false);
        initView(v);
        setSkipButton(v.findViewById(R.id.skip));
        return v;
    }
}
