/*
 * Stand-in for the Baidu map SDK (not served by any registry): a point of interest on the map (the
 * stand-in shows none).
 */
package com.baidu.mapapi.map;

public class MapPoi {
}
