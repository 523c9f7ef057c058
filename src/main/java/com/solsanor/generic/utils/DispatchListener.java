package com.solsanor.generic.utils;

/**
 * Receives the events sent through {@link EventDispatcher}.
 */
public interface DispatchListener {

    void onEvent(String event);
}
