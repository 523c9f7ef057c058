package com.solsanor.generic.utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide event bus: listeners added here hear every dispatched event until they are removed.
 */
public class EventDispatcher {

    private static EventDispatcher ourInstance = new EventDispatcher();
    private CopyOnWriteArrayList<DispatchListener> mListeners = new CopyOnWriteArrayList<>();

    public static EventDispatcher getInstance() {
        return ourInstance;
    }

    private EventDispatcher() {
    }

    public void addListener(DispatchListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DispatchListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Calls every listener on the caller's thread; a listener may remove itself meanwhile.
     */
    public void dispatch(String event) {
        for (DispatchListener listener : mListeners) {
            listener.onEvent(event);
        }
    }
}
