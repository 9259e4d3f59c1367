/*
 * Holds one device's display name, serial number, SIM, vehicle number, last connection time,
 * connection state and device state, each with a plain getter and setter. The connection state
 * starts as Constants.PLACEHOLDER rather than 0, so Common.getDrawableByDeviceState shows the
 * placeholder icon until a real state is set. The device state starts at 0.
 */
package com.telvario.vehicle.model;

import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.Utils;

public class DeviceInfo {

    private String mDisplayName;
    private String mVehicleNumber;
    private String mSerialnumber;
    private String mSim;
    /**
     * Counted in seconds: getLastConnectionTimeFormat multiplies it by 1000 before formatting it
     * as a date.
     */
    private int mLastConnectionTime;
    private int mConnectionState = Constants.PLACEHOLDER;
    private int mDeviceState;

    /**
     * Leaves SIM and vehicle number null; the three-argument form below also sets SIM.
     */
    public DeviceInfo(String displayName, String serialnumber) {
        this.mDisplayName = displayName;
        this.mSerialnumber = serialnumber;
    }

    public DeviceInfo(String displayName, String serialnumber, String sim) {
        this.mDisplayName = displayName;
        this.mSerialnumber = serialnumber;
        this.mSim = sim;
    }

    public int getLastConnectionTime() {
        return mLastConnectionTime;
    }

    public String getLastConnectionTimeFormat(){
        // The 1000L literal makes the multiplication run in long, so large second counts do not
        // overflow int.
        return Utils.millisecond2Date(mLastConnectionTime * 1000L);
    }

    public void setLastConnectionTime(int lastConnectionTime) {
        this.mLastConnectionTime = lastConnectionTime;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(int connectionState) {
        this.mConnectionState = connectionState;
    }

    public int getDeviceState() {
        return mDeviceState;
    }

    public void setDeviceState(int deviceState) {
        this.mDeviceState = deviceState;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public String getSerialnumber() {
        return mSerialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.mSerialnumber = serialnumber;
    }

    public String getSim() {
        return mSim;
    }

    public void setSim(String sim) {
        this.mSim = sim;
    }

    public String getVehicleNumber() {
        return mVehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        mVehicleNumber = vehicleNumber;
    }
}
