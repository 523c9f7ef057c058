/*
 * Reports the end of an adapter's data load, passing any exception raised.
 */
package com.solsanor.generic.adapter;

public interface RecyclerViewLoadingCallback {
    void done(Exception e);
}
