/*
 * Base fragment for one step of a multi-step flow. Callers give it their skip, back and forward
 * views, and it becomes their click listener and routes each click to the hosting activity through
 * WorkflowFragmentListener. The host is captured in onAttach, which throws if the context does not
 * implement that interface. The forward and back buttons also get a black ripple and can be shown
 * or hidden, with or without a fade.
 */
package com.solsanor.generic.fragment;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;

import com.balysv.materialripple.MaterialRippleLayout;
import com.solsanor.generic.view.ViewUtils;

public class WorkflowFragment extends Fragment implements View.OnClickListener {
    private View mSkipButton;
    private View mGoForwardButton;
    private View mGoBackwardButton;
    /**
     * The host context, set in onAttach; every click handler calls it.
     */
    private WorkflowFragmentListener mListener;
    protected String LOG_TAG = getClass().getName();

    /**
     * A null view is ignored, and any button set earlier stays in place.
     */
    public void setSkipButton(View skipButton) {
        if(skipButton != null) {
            mSkipButton = skipButton;
            mSkipButton.setOnClickListener(this);
        }
    }

    public void setGoBackwardButton(View goBackwardButton) {
        if(goBackwardButton != null) {
            mGoBackwardButton = goBackwardButton;
            // Wraps the button in a ripple layout with a black ripple before the click listener is
            // set.
            MaterialRippleLayout.on(mGoBackwardButton)
                    .rippleColor(Color.BLACK)
                    .create();
            mGoBackwardButton.setOnClickListener(this);
        }
    }

    public void setGoForwardButton(View goForwardButton) {
        if(goForwardButton != null) {
            mGoForwardButton = goForwardButton;
            MaterialRippleLayout.on(mGoForwardButton)
                    .rippleColor(Color.BLACK)
                    .create();
            mGoForwardButton.setOnClickListener(this);
        }
    }

    public void showForwardButton(boolean visible, boolean animated) {
        if(mGoForwardButton != null) {
            showButton(mGoForwardButton, visible, animated);
        }
    }

    public void showBackwardButton(boolean visible, boolean animated) {
        if(mGoBackwardButton != null) {
            showButton(mGoBackwardButton, visible, animated);
        }
    }

    /**
     * Animated changes fade the alpha; otherwise the button becomes INVISIBLE, which keeps its
     * layout space.
     */
    private void showButton(View button, boolean visible, boolean animated) {
        if(animated) {
            ViewUtils.animateViewAlpha(button, visible);
        } else {
            button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Buttons are matched by view id through separate checks, not else-if, so buttons sharing an
     * id would all fire their listener calls.
     */
    @Override
    public void onClick(View v) {
        if(mGoForwardButton != null && mGoForwardButton.getId() == v.getId()) {
            mListener.onCurrentFragmentGoesForward();
        }
        if(mGoBackwardButton != null && mGoBackwardButton.getId() == v.getId()) {
            mListener.onCurrentFragmentGoesBackward();
        }
        if(mSkipButton != null && mSkipButton.getId() == v.getId()) {
            mListener.onCurrentFragmentSkip();
        }
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mListener = (WorkflowFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    public interface WorkflowFragmentListener {
        void onCurrentFragmentGoesForward();
        void onCurrentFragmentGoesBackward();
        void onCurrentFragmentSkip();
    }

}
