/*
 * Stand-in for the Baidu location SDK (not served by any registry): the client's options.
 */
package com.baidu.location;

public class LocationClientOption {
    String mCoorType;
    int mScanSpan = 1000;

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }
}
