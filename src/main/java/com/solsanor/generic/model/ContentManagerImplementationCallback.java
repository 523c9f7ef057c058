package com.solsanor.generic.model;

import java.util.ArrayList;

/**
 * Implemented results: a null or empty list counts as no results loaded.
 */
public interface ContentManagerImplementationCallback
{
    /**
     * Result callback
     * @param  objects	ArrayList of loaded objects
     * @param  e An exception
     */
    void done(ArrayList objects, Exception e);
}
