/*
 * Stand-in for the Baidu search SDK (not served by any registry): the base of a search result and its
 * error codes.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {
    public ERRORNO error = ERRORNO.NO_ERROR;

    public enum ERRORNO {
        NO_ERROR, NETWORK_ERROR
    }
}
