package com.solsanor.generic.model;

import java.util.ArrayList;

/**
 * Paginated cache of objects loaded by the subclass's getContent implementation.
 */
public abstract class ContentManager
{
    // Constant
    public static final int NO_RESULT_LOADED = 0;

    // loading variable
    private int currentPage = 0;
    private int lastLoadCount = 0;
    private boolean loading = false;
    protected int nbObjectPerPage = 30;
    private boolean enablePagination = true;
    private boolean isLoaded = false;

    // array of objects returned by the datamodel
    ArrayList cachedObject = new ArrayList();

    /**
     * Remove all objects from the cache
     */
    public void clearCache()
    {
    	cachedObject.clear();
    }

    /**
     * Request to load the content of the given page
     * @param completion Called with the cached objects once the page is loaded
     * @param clearCache Indicate if the cache should be cleared or completed
     */
    public void getContent(final String searchedString, final int page, final Boolean clearCache, final ContentManagerClientCallback completion)
    {
        // While true, getContentForNextPage does nothing. It is cleared only when the
        // implementation calls back.
        loading = true;

        getContent(searchedString, page, new ContentManagerImplementationCallback()
        {
            @Override
            public void done(ArrayList objects, Exception e)
            {
                // A null or empty result keeps currentPage unchanged and records NO_RESULT_LOADED.
                // A failure (null) keeps the cache; an empty answer to a clearing load empties it.
                if (objects != null && !objects.isEmpty())
                {
                    currentPage = page;
                    lastLoadCount = objects.size();

                    // Unboxed here, so clearCache must be non-null whenever objects are returned.
                    if (clearCache)
                    {
                        cachedObject.clear();
                    }
                    cachedObject.addAll(objects);
                }
                else
                {
                    if (objects != null && clearCache)
                    {
                        cachedObject.clear();
                    }
                    lastLoadCount = NO_RESULT_LOADED;
                }

                isLoaded = true;
                loading = false;

                // Passes the live cache list, not a copy. The exception is forwarded whether or
                // not objects were loaded.
                completion.done(cachedObject, needNextPage(), e);
            }
        });
    }

    /**
     * Note that if a load is pending, nothing is accomplished
     * @param completion ContentManagerClientCallback
     */
    public void getContentForNextPage(final String searchedString, final ContentManagerClientCallback completion)
    {
        if (!loading && needNextPage())
        {
            // Page numbers continue from the last page that returned objects.
            getContent(searchedString, currentPage+1, false, completion);
        }
    }

    /**
     * Abstract method that need to be implemented and taking care of the real request
     * @param  page
     * @param  completion ContentManagerImplementationCallback
     */
    abstract protected void getContent(final String searchedString, final int page, final ContentManagerImplementationCallback completion);

    /***
     *
     * @return true if pagination is enabled, objects are cached and the last load was empty or a full page
     */
    private Boolean needNextPage()
    {
    	// With 30 per page, a load of 30 allows another page and a load of 12 does not. An empty
    	// last load still allows one while the cache is non-empty.
    	return enablePagination && cachedObject.size() != 0 && (lastLoadCount == NO_RESULT_LOADED || lastLoadCount >= nbObjectPerPage);
    }

    /***
     * set the number of objects that should be returned per page
     * @param nbObjectPerPage
     */
    public void setNbObjectPerPage(int nbObjectPerPage)
    {
        this.nbObjectPerPage = nbObjectPerPage;
    }

    /***
     * Set if the usage is multipage or not
     * @param enablePagination
     */
    public void setEnablePagination(boolean enablePagination)
    {
        this.enablePagination = enablePagination;
    }

    /**
     * @return The number of object to display
     */
    public int getCount()
    {
        return cachedObject.size();
    }

    /**
     * @return The cached object at the given position
     */
    public Object getObjectAtIndex(int position)
    {
        return cachedObject.get(position);
    }


    public int getLastLoadCount()
    {
        return lastLoadCount;
    }

	public boolean isLoaded() {
		return isLoaded;
	}

}
