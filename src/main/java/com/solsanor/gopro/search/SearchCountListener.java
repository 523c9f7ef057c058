/*
 * Callback contract for reporting how many results a search string produced.
 */
package com.solsanor.gopro.search;

public interface SearchCountListener {
    void onSearchResultCount(int count, String searchString);
}
