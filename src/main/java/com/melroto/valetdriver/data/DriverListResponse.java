/*
 * Holds a server reply carrying a list of driver rows plus the inherited reply fields (seq,
 * requestId, responseYn, message). Rows are appended one at a time through addDriverList or
 * replaced in bulk. The list object itself is kept, so a reference taken from
 * getDriverListRowArrayList keeps seeing later changes.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;
import java.util.ArrayList;

public class DriverListResponse extends ResponseBase implements Serializable  {

    /**
     * Status codes are compared as strings, so "1" and "11" are distinct values.
     */
    public final static String DRIVERLIST_ROW_READY = "0";    //Driver Ready 상태
    public final static String DRIVERLIST_ROW_IN = "1";       //Driver In 상태
    public final static String DRIVERLIST_ROW_PARKING = "2";  //Driver ParkingDlg 상태
    public final static String DRIVERLIST_ROW_OUT = "3";      //Driver Out 상태
    public final static String DRIVERLIST_MANAGER_IN = "11";  //Manager In 상태
    public final static String DRIVERLIST_MANAGER_OUT = "31"; //Manager Out 상태
    public final static String DRIVERLIST_ROW_MY="4";         //My 상태

    public String[] fields = new String[0];
    ArrayList<DriverListRow> driverListRowArrayList =  new ArrayList<>();

    public ArrayList<DriverListRow> getDriverListRowArrayList() {
        return driverListRowArrayList;
    }

    public void setDriverListRowArrayList(ArrayList<DriverListRow> driverListRowArrayList) {
        if (this.driverListRowArrayList == null) {
            this.driverListRowArrayList = new ArrayList<>();
        }
        // Copying first matters: if the argument is this same list, clearing before copying would
        // leave it empty.
        ArrayList<DriverListRow> rows = new ArrayList<>(driverListRowArrayList);   // may be this list itself
        this.driverListRowArrayList.clear();
        this.driverListRowArrayList.addAll(rows);
    }

    public void addDriverList(DriverListRow row) {
        this.driverListRowArrayList.add(row);
    }

    @Override
    public String toString() {
        return "DriverListResponse{" +
                "driverListRowArrayList=" + driverListRowArrayList +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * Does nothing for any key, matching the empty fields array.
     */
    public void set(String key, String value) {
    }
}
