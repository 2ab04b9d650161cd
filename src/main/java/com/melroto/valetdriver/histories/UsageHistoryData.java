/*
 * Holds one usage history entry: check state, sequence number, idx key, addresses, target
 * coordinates, order and parking amounts, and a datetime. It can be built through the constructor
 * or filled field by field through set(key, value), whose keys are the names in fields and whose
 * string setters parse the text. The title getters derive short labels from the addresses. chk is
 * flipped by the list's check box and read when a delete request is built.
 */
package com.melroto.valetdriver.histories;

import android.text.TextUtils;

public class UsageHistoryData {
    /**
     * chk and seq have no entry in fields, so set(key, value) never changes them.
     */
    boolean chk;
    int seq;
    String idx;
    /**
     * Keys matched by set, where index i selects one setter; for example, "parking_value" is index
     * 6 and goes to setParkingValue(String).
     */
    public String[] fields = {"idx", "start_addr", "target_addr", "target_lat", "target_lon", "order_value", "parking_value", "datetime"};
    String startAddr;
    String targetAddr;
    double targetLat;
    double targetLon;
    int orderValue;
    int parkingValue;
    long datetime;

    public UsageHistoryData() {
    }

    /**
     * parkingValue is not a parameter here and stays 0.
     */
    public UsageHistoryData(boolean chk, int seq, String idx, String startAddr, String targetAddr, double targetLat, double targetLon,
                            int orderValue, long datetime) {
        super();

        this.chk = chk;
        this.seq = seq;
        this.idx = idx;
        this.startAddr = startAddr;
        this.targetAddr = targetAddr;
        this.targetLat = targetLat;
        this.targetLon = targetLon;
        this.orderValue = orderValue;
        this.datetime = datetime;
    }

    public boolean isChk() {
        return chk;
    }

    public void setChk(boolean chk) {
        this.chk = chk;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    // Short title from the last two words of the start address
    public String getStartTitle() {
        String startTitle = this.startAddr;
        if (!TextUtils.isEmpty(startTitle)) {
            try {
                // Splits on single spaces, so "12 Harbor Road East" gives "Road East", a single
                // word is returned as is, and null or empty text comes back unchanged. An address
                // of only spaces splits into an empty array, the index -1 then throws, and the
                // catch keeps the whole original text.
                String[] addrArray = this.startAddr.split(" ");
                if (addrArray != null && addrArray.length >= 2) {
                    startTitle = addrArray[addrArray.length - 2] +" "+addrArray[addrArray.length - 1];
                } else {
                    startTitle = addrArray[addrArray.length - 1];
                }
            } catch (Exception e) {
            }
        }

        return startTitle;
    }

    public String getStartAddr() {
        return startAddr;
    }

    public void setStartAddr(String startAddr) {
        this.startAddr = startAddr;
    }

    // Short title from the last two words of the target address
    public String getTargetTitle() {
        String targetTitle = this.targetAddr;
        if (!TextUtils.isEmpty(targetTitle)) {
            try {
                // Same rule as getStartTitle, applied to targetAddr; the activity saves this title
                // with each favorite.
                String[] addrArray = this.targetAddr.split(" ");
                if (addrArray != null && addrArray.length >= 2) {
                    targetTitle = addrArray[addrArray.length - 2] +" "+addrArray[addrArray.length - 1];
                } else {
                    targetTitle = addrArray[addrArray.length - 1];
                }
            } catch (Exception e) {
            }
        }

        return targetTitle;
    }

    public String getTargetAddr() {
        return targetAddr;
    }

    public void setTargetAddr(String targetAddr) {
        this.targetAddr = targetAddr;
    }

    public double getTargetLat() {
        return targetLat;
    }

    public void setTargetLat(double targetLat) {
        this.targetLat = targetLat;
    }
    public void setTargetLat(String targetLat) {
        // Null or empty text leaves the previous value; text that is not a number throws
        // NumberFormatException to the caller. The other string setters below follow the same
        // rule.
        if (!TextUtils.isEmpty(targetLat)) {
            this.targetLat = Double.parseDouble(targetLat);
        }
    }

    public double getTargetLon() {
        return targetLon;
    }

    public void setTargetLon(double targetLon) {
        this.targetLon = targetLon;
    }
    public void setTargetLon(String targetLon) {
        if (!TextUtils.isEmpty(targetLon)) {
            this.targetLon = Double.parseDouble(targetLon);
        }
    }

    public int getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(int orderValue) {
        this.orderValue = orderValue;
    }
    public void setOrderValue(String orderValue) {
        // Text outside the int range also throws NumberFormatException.
        if (!TextUtils.isEmpty(orderValue)) {
            this.orderValue = Integer.parseInt(orderValue);
        }
    }

    public int getParkingValue() {
        return parkingValue;
    }

    public void setParkingValue(int parkingValue) {
        this.parkingValue = parkingValue;
    }

    public void setParkingValue(String parkingValue) {
        if (!TextUtils.isEmpty(parkingValue)) {
            this.parkingValue = Integer.parseInt(parkingValue);
        }
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public void setDatetime(String datetime) {
        if (!TextUtils.isEmpty(datetime)) {
            this.datetime = Long.parseLong(datetime);
        }

    }
    /**
     * Compares the key against fields in order; an unknown or null key matches nothing and leaves
     * the object unchanged.
     */
    public void set(String key, String value) {
        if (fields[0].equals(key)) {
            setIdx(value);
        } else if (fields[1].equals(key)) {
            setStartAddr(value);
        } else if (fields[2].equals(key)) {
            setTargetAddr(value);
        } else if (fields[3].equals(key)) {
            setTargetLat(value);
        } else if (fields[4].equals(key)) {
            setTargetLon(value);
        } else if (fields[5].equals(key)) {
            setOrderValue(value);
        } else if (fields[6].equals(key)) {
            setParkingValue(value);
        } else if (fields[7].equals(key)) {
            setDatetime(value);
        }
    }

    @Override
    public String toString() {
        // Used by the activity's debug logs.
        return "UsageHistoryData{" +
                "chk=" + chk +
                ", seq=" + seq +
                ", idx='" + idx + '\'' +
                ", startAddr='" + startAddr + '\'' +
                ", targetAddr='" + targetAddr + '\'' +
                ", targetLat=" + targetLat +
                ", targetLon=" + targetLon +
                ", orderValue=" + orderValue +
                ", parkingValue=" + parkingValue +
                ", datetime=" + datetime +
                '}';
    }
}
