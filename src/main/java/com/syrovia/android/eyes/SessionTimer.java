/*
 * Records the wall-clock time in milliseconds at which the timer is constructed.
 */
package com.syrovia.android.eyes;

public class SessionTimer {

    private long startTime;

    public SessionTimer() {
        startTime = System.currentTimeMillis();
    }
}
