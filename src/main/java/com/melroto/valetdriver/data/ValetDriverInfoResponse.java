/*
 * Response holding a DriverInfo and the caller's own address and coordinates. fields is empty and
 * set ignores every tag, so tag-based filling changes nothing here. Values arrive only through the
 * setters.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class ValetDriverInfoResponse extends ResponseBase implements Serializable {
    public String[] fields = {};

    /**
     * Created up front so getDriverInfo and toString have an object even if the setter is never
     * called.
     */
    DriverInfo driverInfo = new DriverInfo();

    public DriverInfo getDriverInfo() { return driverInfo; }

    public void setDriverInfo(DriverInfo driverInfo) { this.driverInfo = driverInfo; }

    public void set(final String tag, final String val) {
    }

    /**
     * Kept alongside driverInfo but left out of toString.
     */
    String myAddr;
    double myLat, myLon;

    public String getMyAddr() { return myAddr; }

    public void setMyAddr(String myAddr) { this.myAddr = myAddr; }

    public double getMyLat() {
        return myLat;
    }

    public void setMyLat(double myLat) {
        this.myLat = myLat;
    }

    public double getMyLon() {
        return myLon;
    }

    public void setMyLon(double myLon) {
        this.myLon = myLon;
    }

    @Override
    public String toString() {
        return "ValetDriverInfoResponse{" +
                "driverInfo=" + driverInfo.toString() +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
