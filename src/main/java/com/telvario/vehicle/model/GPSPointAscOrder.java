/*
 * Orders GPS points oldest first by getTimeMilli, and equal times compare as ties.
 */
package com.telvario.vehicle.model;

import java.util.Comparator;

public class GPSPointAscOrder implements Comparator<GPSPoint> {
    @Override
    public int compare(GPSPoint lhs, GPSPoint rhs) {
        return lhs.getTimeMilli() < rhs.getTimeMilli() ? -1 : (lhs.getTimeMilli() == rhs.getTimeMilli() ? 0 : 1);
    }
}
