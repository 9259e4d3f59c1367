/*
 * Holds one position fix and builds these objects from the server's JSON: latitude, longitude,
 * height, satellite count, speed, time, address, serial number, position mode and power.
 * parseFromArray walks a JSON array and passes each non-empty object to parseFromJSON, which
 * copies selected keys through the setters. Time is kept in seconds, and getTimeMilliSecond and
 * toString derive milliseconds from it. Equality and both comparators use getTimeMilli, which
 * returns that same Time field.
 */
package com.telvario.vehicle.model;

import com.telvario.vehicle.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPSPoint implements Serializable {
    private static final String TAG = GPSPoint.class.getSimpleName();

    private static final long serialVersionUID = -7547266229518951457L;

    private double Lat;
    private double Lng;
    private double High;
    private int Sates;
    private double Speed;
    private long Time; // 秒数
    private long TimeMilli;
    private long TimeMilliSecond; // 毫秒数
    private String Address;
    private String SerialNumber;
    private int Position;
    private int Power;

    public GPSPoint() {
    }

    /**
     * Copies every field, so the copy can be changed without touching the source.
     */
    public GPSPoint(GPSPoint point) {

        Lat = point.Lat;
        Lng = point.Lng;
        High = point.High;
        Sates = point.Sates;
        Speed = point.Speed;
        Time = point.Time;
        TimeMilli = point.TimeMilli;
        TimeMilliSecond = point.TimeMilliSecond;
        Address = point.Address;
        SerialNumber = point.SerialNumber;
        Position = point.Position;
        Power = point.Power;
    }

    public GPSPoint(double lat, double lng) {
        Lat = lat;
        Lng = lng;
    }


    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLng() {
        return Lng;
    }

    public void setLng(double lng) {
        Lng = lng;
    }

    public double getHigh() {
        return High;
    }

    public void setHigh(double high) {
        High = high;
    }

    public int getSates() {
        return Sates;
    }

    public void setSates(int sates) {
        Sates = sates;
    }

    public double getSpeed() {
        return Speed;
    }

    public void setSpeed(double speed) {
        Speed = speed;
    }

    public long getTimeMilliSecond() {
        // Recomputes the field from Time on each call and overwrites any earlier value; for
        // example, Time 90 gives 90000.
        TimeMilliSecond = Time * 1000;
        return TimeMilliSecond;
    }

    public long getTime() {
        return Time;
    }

    public void setTime(long time) {
        Time = time;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.SerialNumber = serialNumber;
    }

    @Override
    public String toString() {
        return Utils.millisecond2Date(getTimeMilliSecond()) +
                " " + Address + " " +
                "lat: " + getLat() +
                " lng: " + getLng();
    }

    @Override
    public boolean equals(Object other) {
        // Two points are equal when their Time values match, whatever their position; the argument
        // must be a GPSPoint.
        return this.getTimeMilli() == ((GPSPoint) other).getTimeMilli();
    }

    public long getTimeMilli() {
        return Time ;
    }

    public int getPosition() {
        return Position;
    }

    public boolean isStation() {
        // A fix counts as station-based when Position is 2 or fewer than 3 satellites were seen;
        // for example, Position 1 with 2 satellites gives true.
        return Position == 2 || Sates < 3;
    }

    public String getPositionMode() {
        return isStation() ? "基站" : "GPS";
    }

    public String getPositionModeP() {
        return getPositionMode() + "定位";
    }

    public int getPower() {
        return Power;
    }


    public void setPower(int power) {
        Power = power;
    }

    public void setPosition(int position) {

        Position = position;
    }


    /**
     * A null input gives an empty point rather than null. Missing keys take the opt defaults: 0
     * for int and long, NaN for double, and an empty string for SerialNumber. UpMode feeds
     * Position and GPSTime feeds Time.
     */
    public static GPSPoint parseFromJSON(JSONObject point) {
        if (point == null) {
            return new GPSPoint();
        } else {

            GPSPoint p = new GPSPoint();
            p.setPosition(point.optInt("UpMode"));
            // High is read as an int, so any fractional part in the JSON is dropped.
            p.setHigh(point.optInt("High"));
            p.setLat(point.optDouble("Lat"));
            p.setLng(point.optDouble("Lng"));
            p.setSates(point.optInt("Sates"));
            p.setSerialNumber(point.optString("SerialNumber"));
            p.setTime(point.optLong("GPSTime"));
            p.setSpeed(point.optDouble("Speed"));
            return p;
        }
    }


    /**
     * A null array gives an immutable empty list; otherwise non-object elements and empty objects
     * are skipped, so the result can be shorter than the array.
     */
    public static List<GPSPoint> parseFromArray(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        } else {
            List<GPSPoint> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject point = array.optJSONObject(i);
                if (point != null && point.length() > 0) {
                    list.add(parseFromJSON(point));// 跳过空的点
                }
            }
            return list;
        }
    }

}
