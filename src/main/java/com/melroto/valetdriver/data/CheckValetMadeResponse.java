/*
 * Reply holding a ValetData plus an address and a latitude/longitude pair. fields is empty and set
 * ignores every name, so all values here arrive through the setters rather than through name-based
 * parsing. toString prints valetData but not the address or coordinates.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class CheckValetMadeResponse extends ResponseBase implements Serializable {
    public String[] fields = new String[]{};

    ValetData valetData;

    String myAddr;
    /**
     * Both coordinates stay 0.0 until set.
     */
    double myLat;
    double myLon;

    public CheckValetMadeResponse() {
    }

    public void set(String field, String value) {
    }

    public ValetData getValetData() {
        return valetData;
    }

    public void setValetData(ValetData valetData) {
        this.valetData = valetData;
    }

    public String getMyAddr() {
        return myAddr;
    }

    public void setMyAddr(String myAddr) {
        this.myAddr = myAddr;
    }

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
        return "CheckValetMadeResponse{" +
                "valetData=" + valetData.toString() +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
