/*
 * Stand-in for the Baidu map SDK (not served by any registry): an outline's width and colour.
 */
package com.baidu.mapapi.map;

public final class Stroke {

    public Stroke(int width, int color) {
    }
}
