/*
 * Relays double taps and confirmed single taps detected by a GestureDetector to the
 * LBOnTapListener given at construction.
 */
package com.solsanor.generic.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class LBOnGestureListener extends GestureDetector.SimpleOnGestureListener {

	LBOnTapListener mLBOnTapListener;
	
	public LBOnGestureListener(LBOnTapListener mOnTapListener) {
		mLBOnTapListener = mOnTapListener;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mLBOnTapListener.onDoubleTap(e);
		
		// The listener's boolean is dropped; the superclass default is returned instead.
		return super.onDoubleTap(e);
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		mLBOnTapListener.onSingleTapConfirmed(e);
		
		return super.onSingleTapConfirmed(e);
	}
}
