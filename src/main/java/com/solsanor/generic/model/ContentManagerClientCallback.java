package com.solsanor.generic.model;

import java.util.ArrayList;

/**
 * Receives the ContentManager's own cache list and whether another page can be requested.
 */
public interface ContentManagerClientCallback
{
    /**
     * Result callback
     * @param  objects	ArrayList of cached objects
     * @param  needNextPage	whether another page can be loaded
     * @param  e An exception
     */
    void done(ArrayList objects, Boolean needNextPage, Exception e);
}
