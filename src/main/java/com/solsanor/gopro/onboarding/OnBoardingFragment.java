/*
 * Base for the onboarding step fragments. initView connects the forward button, which starts
 * hidden, and the explanation panel, which starts invisible. onViewCreated fades the panel in. The
 * activity's progress listeners call changeExplanation and hideExplanations, along with
 * showForwardButton, as the user rotates or pinches.
 */
package com.solsanor.gopro.onboarding;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsanor.generic.fragment.WorkflowFragment;
import com.solsanor.generic.view.ViewUtils;
import com.solsanor.gopro.R;

public class OnBoardingFragment extends WorkflowFragment {

    private TextView mExplanationTextView;
    private ViewGroup mExplanationLayout;

    protected void initView(View v) {
        if (v != null) {
            setGoForwardButton(v.findViewById(R.id.go_forward));
            showForwardButton(false, false);
            mExplanationLayout = (ViewGroup) v.findViewById(R.id.explanations);
            mExplanationLayout.setVisibility(View.INVISIBLE);
            mExplanationTextView = (TextView) v.findViewById(R.id.explanations_text_view);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showExplanations();
    }

    /**
     * Does nothing if initView never set the text view.
     */
    public void changeExplanation(int explanationId) {
        if (mExplanationTextView != null) {
            mExplanationTextView.setText(explanationId);
        }
    }

    protected void hideExplanations() {
        ViewUtils.animateViewAlpha(mExplanationLayout, false);
    }

    protected void showExplanations() {
        ViewUtils.animateViewAlpha(mExplanationLayout, true);
    }
}
