/*
 * Receives the player position in milliseconds from MediaObserver, on the UI thread.
 */
package com.solsanor.generic.media;

public interface OnProgressListener {

    public void onProgress(int progress);
}
