package com.welrirel.bible;

/**
 * A very simple interface for handling redirects in 
 * <code>HttpFetcher</code>.
 */
public interface RedirectHandler {
}
