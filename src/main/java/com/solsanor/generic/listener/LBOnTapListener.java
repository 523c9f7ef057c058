/*
 * Callback for confirmed single taps and double taps, as relayed by LBOnGestureListener.
 */
package com.solsanor.generic.listener;

import android.view.MotionEvent;

public interface LBOnTapListener {

	public abstract boolean onSingleTapConfirmed(MotionEvent e);

	public abstract boolean onDoubleTap(MotionEvent e);

}
