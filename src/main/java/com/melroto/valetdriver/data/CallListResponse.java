/*
 * Holds one page of call-list results plus the center and driver identifiers returned with it.
 * Scalar fields arrive through set, and each row through addCallListInfo. addCallListInfo appends
 * the row and moves lastSeq down to the smallest registration time seen so far. getLastSeqLong
 * turns that cursor back into a number, giving 0 when it is unset or not numeric.
 */
package com.melroto.valetdriver.data;

import com.melroto.valetdriver.widget.myLog;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * 배정리스트 API
 */
public class CallListResponse extends ResponseBase implements Serializable {
    private String TAG = CallListResponse.class.getSimpleName();

    public static final String CALLLIST_DRIVERTYPE_NORMAL = "normal";
    public static final String CALLLIST_DRIVERTYPE_MANAGER = "manager";

    public String[] fields = new String[]{
            "center_idx"
            , "driver_idx"
            , "driver_type"
            , "last_seq"
    };

    private String centerIdx;
    private String driverIdx;
    private String driverType;

    private String lastSeq;

    /**
     * Owned list; getCallListInfoList hands out this same instance, so changes made through it
     * show up here.
     */
    private ArrayList<CallListInfo> callListInfoList = new ArrayList<>();

    public CallListResponse() {
    }

    public String getCenterIdx() {
        return centerIdx;
    }

    public void setCenterIdx(String centerIdx) {
        this.centerIdx = centerIdx;
    }

    public String getDriverIdx() {
        return driverIdx;
    }

    public void setDriverIdx(String driverIdx) {
        this.driverIdx = driverIdx;
    }

    public String getDriverType() {
        return driverType;
    }

    public void setDriverType(String driverType) {
        this.driverType = driverType;
    }

    public ArrayList<CallListInfo> getCallListInfoList() {
        return callListInfoList;
    }

    /**
     * Copies the given rows into the owned list instead of keeping the argument; lastSeq is not
     * recomputed here, only addCallListInfo moves it.
     */
    public void setCallListInfoList(ArrayList<CallListInfo> callListInfoList) {
        this.callListInfoList.clear();
        this.callListInfoList.addAll(callListInfoList);
    }

    public void addCallListInfo(CallListInfo callListInfo) {
        myLog.d(TAG, "*** addCallListInfo: " + this.callListInfoList.size() + ", " + callListInfo.toString());
        this.callListInfoList.add(callListInfo);

        // Keep the oldest registration time as the paging cursor
        if (getLastSeqLong() <= 0L || getLastSeqLong() > callListInfo.getRegTime()) {
            setLastSeq(String.valueOf(callListInfo.getRegTime()));
        }
    }

    public String getLastSeq() {
        return lastSeq;
    }

    /**
     * Any parse failure, including a null lastSeq, is logged and becomes 0 instead of propagating.
     */
    public Long getLastSeqLong() {
        long seq = 0L;

        try {
            seq = Long.parseLong(getLastSeq());
        } catch (Exception e) {
            myLog.e(TAG, "*** Exception: " + e.getMessage() + " - " + getLastSeq());
        }

        return seq;
    }

    public void setLastSeq(String lastSeq) {
        this.lastSeq = lastSeq;
    }

    /**
     * Field names match without regard to case; unknown names and null are ignored. last_seq is
     * listed in fields but not matched here, so the cursor comes only from setLastSeq or
     * addCallListInfo.
     */
    public void set(String field, String value) {
        if (fields[0].equalsIgnoreCase(field)) {
            setCenterIdx(value);
        } else if (fields[1].equalsIgnoreCase(field)) {
            setDriverIdx(value);
        } else if (fields[2].equalsIgnoreCase(field)) {
            setDriverType(value);
        }
    }

    @Override
    public String toString() {
        return "CallListResponse{" +
                "centerIdx='" + centerIdx + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", driverType='" + driverType + '\'' +
                ", lastSeq='" + lastSeq + '\'' +
                ", callListInfoList=" + callListInfoList +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
