package com.solsanor.gopro.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsanor.gopro.R;

/**
 * Move step: asks the user to look around. OnBoardingActivity shows forward once the yaw has
 * turned more than 45 degrees.
 */
public class OnBoardingMoveFragment extends OnBoardingFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding_move, container, false);
        initView(v);
        setSkipButton(v.findViewById(R.id.skip));
        return v;
    }
}
