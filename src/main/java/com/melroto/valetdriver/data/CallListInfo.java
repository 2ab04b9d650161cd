/*
 * Holds one entry of a call list: the user's name, phone, position, address, times, car number,
 * states and memo, plus the device's own position and the distance from it to the user. Server
 * values arrive as strings through set, which matches each wire name in fields to a typed setter
 * that parses numbers and fills defaults for empty times. Address, car number and memo are stored
 * as received and are URL-decoded only by their decoding getters. myLat and myLon are set
 * separately and must be in place before setCurrentToStartMeter computes the distance.
 */
package com.melroto.valetdriver.data;

import android.text.TextUtils;

import com.melroto.valetdriver.Common;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CallListInfo implements Serializable {
    private String responseId;
    private String userName;
    private String userTel;
    private double userLat;
    private double userLon;
    private String userAddr;
    private long regTime;
    private long userRegTime;
    private String carNumber;
    private String inState;
    private long callbackTime;
    private String driverText;
    private String procState;
    private String userMemo;
    /**
     * Wire names indexed by set, where position i must match the i-th branch, so inserting or
     * reordering names shifts every mapping after it. myLat, myLon and currentToStartMeter have no
     * entry and are never filled by set.
     */
    public String[] fields = {"response_id", "user_name", "user_tel", "user_lat", "user_lon", "user_addr",
            "reg_time", "user_reg_time", "car_number", "in_state", "callback_time", "driver_text",
            "proc_state", "user_memo", "forcing_valet"};
    private String forcingValet;
    private double myLat;
    private double myLon;
    private int currentToStartMeter;

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public double getUserLat() {
        return userLat;
    }

    public void setUserLat(double userLat) {
        this.userLat = userLat;
    }

    /**
     * Empty or null input leaves the previous latitude untouched. Text that is not a number makes
     * Double.parseDouble throw NumberFormatException, which is not caught here. setUserLon(String)
     * behaves the same way.
     */
    public void setUserLat(String userLat) {
        if (!TextUtils.isEmpty(userLat)) {
            this.userLat = Double.parseDouble(userLat);
        }
    }

    public double getUserLon() {
        return userLon;
    }

    public void setUserLon(double userLon) {
        this.userLon = userLon;
    }

    public void setUserLon(String userLon) {
        if (!TextUtils.isEmpty(userLon)) {
            this.userLon = Double.parseDouble(userLon);
        }
    }

    public String getUserAddr() {
        return userAddr;
    }

    /**
     * Returns userAddr URL-decoded, so "Main+St" becomes "Main St". Null or empty is returned
     * unchanged, and the raw text is returned if decoding fails.
     */
    public String getUserAddrURLDecode() {
        String tmpStr = userAddr;
        if (!TextUtils.isEmpty(tmpStr)) {
            try {
                tmpStr = URLDecoder.decode(userAddr, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return tmpStr;
    }

    public void setUserAddr(String userAddr) {
        this.userAddr = userAddr;
    }

    public long getRegTime() {
        return regTime;
    }

    public void setRegTime(long regTime) {
        this.regTime = regTime;
    }

    /**
     * Numeric text is taken as it is. Anything Long.parseLong rejects falls back to
     * Common.stringToTimestamp, and empty input uses the current clock in seconds, so 5,250 ms
     * gives 5.
     */
    public void setRegTime(String regTime) {
        if (!TextUtils.isEmpty(regTime)) {
            try {
                this.regTime = Long.parseLong(regTime);
            } catch (Exception e) {
                e.printStackTrace();
                this.regTime = Common.stringToTimestamp(regTime);
            }
        } else {
            // 현재 시간을 넣어 준다.
            this.regTime = System.currentTimeMillis() / 1000;
        }
    }

    public long getUserRegTime() {
        return userRegTime;
    }

    public void setUserRegTime(long userRegTime) {
        this.userRegTime = userRegTime;
    }

    /**
     * Empty input defaults to 300 rather than the clock. Non-numeric text throws
     * NumberFormatException because there is no fallback here.
     */
    public void setUserRegTime(String userRegTime) {
        if (!TextUtils.isEmpty(userRegTime)) {
            this.userRegTime = Long.parseLong(userRegTime);
        } else {
            this.userRegTime = 300;
        }
    }

    public String getCarNumber() {
        return carNumber;
    }

    /**
     * Decoded the same way as the address; setCarNumber stores the value exactly as received.
     */
    public String getCarNumberDecode() {
        String tmpStr = carNumber;
        if (!TextUtils.isEmpty(tmpStr)) {
            try {
                tmpStr = URLDecoder.decode(carNumber, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return tmpStr;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public String getInState() {
        return inState;
    }

    public void setInState(String inState) {
        this.inState = inState;
    }

    public long getCallbackTime() {
        return callbackTime;
    }

    public void setCallbackTime(long callbackTime) {
        this.callbackTime = callbackTime;
    }

    /**
     * Empty input resets the value to 0; non-numeric text throws NumberFormatException.
     */
    public void setCallbackTime(String callbackTime) {
        if (!TextUtils.isEmpty(callbackTime)) {
            this.callbackTime = Long.parseLong(callbackTime);
        } else {
            this.callbackTime = 0;
        }
    }

    public String getDriverText() {
        return driverText;
    }

    public void setDriverText(String driverText) {
        this.driverText = driverText;
    }

    public String getProcState() {
        return procState;
    }

    /**
     * -1 marks a null or empty procState, and a non-numeric state throws NumberFormatException.
     */
    public int getProcStateValue() {
        int procStateV = -1;
        if (!TextUtils.isEmpty(procState)) {
            procStateV = Integer.parseInt(procState);
        }
        return procStateV;
    }

    public void setProcState(String procState) {
        this.procState = procState;
    }

    public String getUserMemo() {
        return userMemo;
    }

    /**
     * Decoded the same way as getUserAddrURLDecode: null or empty is returned unchanged, and the
     * raw text is returned on failure.
     */
    public String getUserMemoURLDecode() {
        String tmpStr = userMemo;
        if (!TextUtils.isEmpty(tmpStr)) {
            try {
                tmpStr = URLDecoder.decode(userMemo, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return tmpStr;
    }

    public void setUserMemo(String userMemo) {
        this.userMemo = userMemo;
    }

    public String getForcingValet() {
        return forcingValet;
    }

    public void setForcingValet(String forcingValet) {
        this.forcingValet = forcingValet;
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

    public int getCurrentToStartMeter() {
        return currentToStartMeter;
    }

    public void setCurrentToStartMeter(int currentToStartMeter) {
        this.currentToStartMeter = currentToStartMeter;
    }

    /**
     * Uses whatever myLat, myLon, userLat and userLon hold at the time of the call, so set both
     * positions first; any unset double is 0. The cast truncates toward zero, so 152.9 m becomes
     * 152. Any exception is printed and the previous distance is kept.
     */
    public void setCurrentToStartMeter() {
        try {
            this.currentToStartMeter = (int) Common.getDistanceMeter(myLat, myLon, userLat, userLon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks name against fields in order and calls the matching setter, ignoring unknown names
     * and null. Parse errors from setUserLat, setUserLon, setUserRegTime and setCallbackTime
     * propagate to the caller.
     */
    public void set(String name, String data) {
        if (fields[0].equals(name)) {
            setResponseId(data);
        } else if (fields[1].equals(name)) {
            setUserName(data);
        } else if (fields[2].equals(name)) {
            setUserTel(data);
        } else if (fields[3].equals(name)) {
            setUserLat(data);
        } else if (fields[4].equals(name)) {
            setUserLon(data);
        } else if (fields[5].equals(name)) {
            setUserAddr(data);
        } else if (fields[6].equals(name)) {
            setRegTime(data);
        } else if (fields[7].equals(name)) {
            setUserRegTime(data);
        } else if (fields[8].equals(name)) {
            setCarNumber(data);
        } else if (fields[9].equals(name)) {
            setInState(data);
        } else if (fields[10].equals(name)) {
            setCallbackTime(data);
        } else if (fields[11].equals(name)) {
            setDriverText(data);
        } else if (fields[12].equals(name)) {
            setProcState(data);
        } else if (fields[13].equals(name)) {
            setUserMemo(data);
        } else if (fields[14].equals(name)) {
            setForcingValet(data);
        }
    }

    /**
     * Lists every field except forcingValet, including the locally set position and distance.
     */
    @Override
    public String toString() {
        return "CallListInfo{" +
                "responseId='" + responseId + '\'' +
                ", userName='" + userName + '\'' +
                ", userTel='" + userTel + '\'' +
                ", userLat=" + userLat +
                ", userLon=" + userLon +
                ", userAddr='" + userAddr + '\'' +
                ", regTime=" + regTime +
                ", userRegTime=" + userRegTime +
                ", carNumber='" + carNumber + '\'' +
                ", inState='" + inState + '\'' +
                ", callbackTime=" + callbackTime +
                ", driverText='" + driverText + '\'' +
                ", procState='" + procState + '\'' +
                ", userMemo='" + userMemo + '\'' +
                ", myLat='" + myLat + '\'' +
                ", myLon='" + myLon + '\'' +
                ", currentToStartMeter='" + currentToStartMeter + '\'' +
                '}';
    }
}
