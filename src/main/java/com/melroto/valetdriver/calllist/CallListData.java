/*
 * Holds one valet call-list entry for display: customer, car and driver details copied from a
 * CallListInfo, plus the device's own position and a distance worked out from both pairs of
 * coordinates. setFromCallListInfo is the main entry point. It fills the fields first and computes
 * the distance last, so the distance reflects whichever coordinates are stored at that moment.
 * Several string setters parse server text into numbers, each with its own rule for empty or bad
 * input. The URL-decode and HTML getters convert the stored text on each call and leave the field
 * unchanged. The class is Serializable, so every non-transient field, including TAG, is written
 * with it.
 */
package com.melroto.valetdriver.calllist;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.data.CallListInfo;
import com.melroto.valetdriver.widget.myLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CallListData implements Serializable {
    private String TAG = CallListData.class.getSimpleName();

    int seq;
    int responseId;
    long requestTime;
    String carNumber;
    int stat;
    int procState;
    int forcingValet;
    String phoneNumber;
    double customerLat;
    double customerLon;
    String customerAddr;
    String incomingDriver;
    String outgoingDriver;
    long orderTime;
    String customerMessage;

    /**
     * distance is refreshed only by setDistance(), not by the coordinate setters, so after
     * changing customer or own coordinates call setDistance() again.
     */
    double distance;
    double myLat;
    double myLon;

    int parkingCost;

    String driverIdx;
    String centerIdx;

    /**
     * Filled by either setLastSeq overload; the String one stores 0 when the text cannot be
     * parsed, the same as the default of a new object.
     */
    long lastSeq;

    /**
     * Keeps the response id as the original string, while responseId holds its parsed int;
     * setFromCallListInfo fills both from the same value.
     */
    String responseNo;

    /**
     * The context argument is not used, so every field starts at its Java default (0, 0.0 or
     * null).
     */
    public CallListData(Context ctx) {
    }

    /**
     * With a null info, the info-derived fields keep their previous values, but outgoingDriver is
     * still reset to "" and the distance is recomputed. getResponseId is also passed to
     * setResponseNo, so it returns a string and the String overload of setResponseId parses it; a
     * non-empty, non-numeric id makes Integer.parseInt throw NumberFormatException out of this
     * method.
     */
    public void setFromCallListInfo(CallListInfo info, Location myLocation, String centerIdx, String driverIdx) {
        if (info!=null) {
            setResponseId(info.getResponseId());
            setRequestTime(info.getRegTime());
            setCarNumber(info.getCarNumber());
            setStat(info.getInState());

            setPhoneNumber(info.getUserTel());
            setCustomerLat(info.getUserLat());
            setCustomerLon(info.getUserLon());
            setCustomerAddr(info.getUserAddr());
            setProcState(info.getProcStateValue());
            setForcingValet(info.getForcingValet());

            setIncomingDriver(info.getDriverText());
            setOrderTime(info.getCallbackTime());
            setCustomerMessage(info.getUserMemoURLDecode());

            setResponseNo(info.getResponseId());
        }
        setOutgoingDriver("");
        // Without a location, myLat and myLon keep their previous values (0.0 on a new object),
        // and the distance below is computed from those.
        if (myLocation!=null) {
            setMyLat(myLocation.getLatitude());
            setMyLon(myLocation.getLongitude());
        }
        // Must run after both coordinate pairs are set, since it reads the fields directly.
        setDistance();

        setCenterIdx(centerIdx);
        setDriverIdx(driverIdx);
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getResponseId() {
        return responseId;
    }

    public void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    /**
     * Null or empty input leaves responseId unchanged rather than zeroing it; any other text must
     * be a valid int.
     */
    public void setResponseId(String responseId) {
        if (!TextUtils.isEmpty(responseId)) {
            this.responseId = Integer.parseInt(responseId);
        }
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public String getCarNumber() {
        return carNumber;
    }

    /**
     * Decodes percent-escapes and '+' as UTF-8 on each call, e.g. "a%20b+c" gives "a b c". Null or
     * empty is returned as stored, and the raw value is returned if the charset is rejected. A
     * malformed escape such as a lone "%" makes URLDecoder throw IllegalArgumentException, which
     * is not caught.
     */
    public String getCarNumberURLDecode() {
        String ret = this.carNumber;
        if (!TextUtils.isEmpty(carNumber)) {
            try {
                ret = URLDecoder.decode(this.carNumber, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public int getStat() {
        return stat;
    }

    /**
     * Compares the stored status code with the given one, e.g. after setStat("3"), isStat(3) is
     * true.
     */
    public boolean isStat(int stat) {
        return this.stat==stat;
    }

    public int getProcState() {
        return procState;
    }

    public void setProcState(int procState) {
        this.procState = procState;
    }

    /**
     * Unlike setForcingValet(String), any parse failure is caught here, so null, "" and "x" all
     * store 0.
     */
    public void setStat(String stat) {
        try {
            if (TextUtils.isEmpty(stat)) {
                this.stat = 0;
            } else {
                this.stat = Integer.parseInt(stat);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.stat = 0;
        }
    }

    public int getForcingValet() {
        return forcingValet;
    }

    public void setForcingValet(int forcingValet) {
        this.forcingValet = forcingValet;
    }

    /**
     * Null or empty stores 0; non-numeric text throws NumberFormatException to the caller.
     */
    public void setForcingValet(String forcingValet) {
        if (!TextUtils.isEmpty(forcingValet)) {
            this.forcingValet = Integer.parseInt(forcingValet);
        } else {
            this.forcingValet = 0;
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public double getCustomerLat() {
        return customerLat;
    }

    public void setCustomerLat(double customerLat) {
        this.customerLat = customerLat;
    }

    public double getCustomerLon() {
        return customerLon;
    }

    public void setCustomerLon(double customerLon) {
        this.customerLon = customerLon;
    }

    public String getCustomerAddr() {
        return customerAddr;
    }

    /**
     * Same decoding rules as getCarNumberURLDecode.
     */
    public String getCustomerAddrURLDecode() {
        String ret = this.customerAddr;
        if (!TextUtils.isEmpty(customerAddr)) {
            try {
                ret = URLDecoder.decode(this.customerAddr, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void setCustomerAddr(String customerAddr) {
        this.customerAddr = customerAddr;
    }

    public String getIncomingDriver() {
        return incomingDriver;
    }

    /**
     * Turns line breaks into HTML breaks, e.g. "A\nB" becomes "A<br/>B"; "\r" is left as is, and
     * null or empty is returned unchanged.
     */
    public String getIncomingDriverHtml() {
        if (!TextUtils.isEmpty(incomingDriver)) {
            return incomingDriver.replace("\n", "<br/>");
        }
        return incomingDriver;
    }

    public void setIncomingDriver(String incomingDriver) {
        this.incomingDriver = incomingDriver;
    }

    public String getOutgoingDriver() {
        return outgoingDriver;
    }

    public void setOutgoingDriver(String outgoingDriver) {
        this.outgoingDriver = outgoingDriver;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(long orderTime) {
        this.orderTime = orderTime;
    }

    public String getCustomerMessage() {
        return customerMessage;
    }

    public void setCustomerMessage(String customerMessage) {
        this.customerMessage = customerMessage;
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

    /**
     * If Common.getDistanceMeter throws, the exception is printed and distance keeps its previous
     * value.
     */
    public void setDistance() {
        try {
            distance = Common.getDistanceMeter(customerLat, customerLon, myLat, myLon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    public String getDriverIdx() {
        return driverIdx;
    }

    public void setDriverIdx(String driverIdx) {
        this.driverIdx = driverIdx;
    }

    public String getCenterIdx() {
        return centerIdx;
    }

    public void setCenterIdx(String centerIdx) {
        this.centerIdx = centerIdx;
    }

    public int getParkingCost() {
        return parkingCost;
    }

    public void setParkingCost(int parkingCost) {
        this.parkingCost = parkingCost;
    }

    public long getLastSeq() {
        return lastSeq;
    }

    public void setLastSeq(long lastSeq) {
        this.lastSeq = lastSeq;
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
     * both cases log and store 0, e.g. "12a" gives 0.
     */
    public void setLastSeq(String lastSeq) {
        try {
            this.lastSeq = Long.parseLong(lastSeq);
        } catch (Exception e) {
            myLog.e(TAG, "*** Exception: "+e.getMessage()+" : "+lastSeq);
            this.lastSeq = 0;
        }
    }

    public String getResponseNo() {
        return responseNo;
    }

    public void setResponseNo(String responseNo) {
        this.responseNo = responseNo;
    }

    @Override
    public String toString() {
        // procState, forcingValet and parkingCost are left out, so logs that print this object do
        // not show them.
        return "CallListData{" +
                "seq=" + seq +
                ", responseId=" + responseId +
                ", requestTime=" + requestTime +
                ", carNumber='" + carNumber + '\'' +
                ", stat=" + stat +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", customerLat=" + customerLat +
                ", customerLon=" + customerLon +
                ", customerAddr=" + customerAddr +
                ", incomingDriver='" + incomingDriver + '\'' +
                ", outgoingDriver='" + outgoingDriver + '\'' +
                ", orderTime=" + orderTime +
                ", customerMessage='" + customerMessage + '\'' +
                ", distance=" + distance +
                ", myLat=" + myLat +
                ", myLon=" + myLon +
                ", driverIdx='" + driverIdx + '\'' +
                ", centerIdx='" + centerIdx + '\'' +
                ", lastSeq='" + lastSeq + '\'' +
                ", responseNo='" + responseNo + '\'' +
                '}';
    }
}
