/*
 * Builds the parameter map for a paged call-list request and maps list categories to numeric
 * statuses. The Context constructor runs the base init and sets the page size to
 * CALLLIST_ROW_COUNT. The category and paging cursor are set through setters before
 * getRequestParameterMap is called. That map merges the base parameters with order_type, last_seq
 * and row_count, and any of the three is null if it was never set.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

/*
 * 배정리스트 API
 */
public class CallListRequest extends RequestBase implements Serializable {
    /**
     * Category values sent as order_type; getStatusInt matches the last five of them without
     * regard to case, and "all" falls through to 0 there.
     */
    public static final String CALLLIST_ORDERTYPE_ALL = "all";
    public static final String CALLLIST_ORDERTYPE_STAY = "stay";
    public static final String CALLLIST_ORDERTYPE_ORDER = "order";
    public static final String CALLLIST_ORDERTYPE_PARKING = "parking";
    public static final String CALLLIST_ORDERTYPE_DELIVERY = "delivery";
    public static final String CALLLIST_ORDERTYPE_FINISH = "finish";

    /**
     * Kept as a String because it goes straight into the map; getCallListMax parses it back to an
     * int.
     */
    public static final String CALLLIST_ROW_COUNT = "10";

    /**
     * getRequestParameterMap reads these keys by index 0 to 2, so their order must match the three
     * puts there.
     */
    public String[] fields = new String[]{
            "order_type"
            , "last_seq"
            , "row_count"
    };

    String orderType;
    String lastSeq;
    String rowCount;

    public CallListRequest(Context context) {
        init(context);
        setRowCount(CALLLIST_ROW_COUNT);
    }

    /**
     * Does not call init and leaves rowCount null; only orderType is set.
     */
    public CallListRequest(String orderType) {
        this.orderType = orderType;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        HashMap<String, Object> param = getBaseParameter();

        param.put(fields[0], getOrderType());
        param.put(fields[1], getLastSeq());
        param.put(fields[2], getRowCount());

        return param;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getLastSeq() {
        return lastSeq;
    }

    public void setLastSeq(String lastSeq) {
        this.lastSeq = lastSeq;
    }

    public String getRowCount() {
        return rowCount;
    }

    public void setRowCount(String rowCount) {
        this.rowCount = rowCount;
    }

    /*
     * 최대 요청 갯수
     */
    public static int getCallListMax() {
        // The literal 10 is returned only if parsing the constant throws; parsing "10" also gives
        // 10.
        int max = 10;

        try {
            max = Integer.parseInt(CALLLIST_ROW_COUNT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return max;
    }

    @Override
    public String toString() {
        return "CallListRequest{" +
                "orderType='" + orderType + '\'' +
                ", lastSeq='" + lastSeq + '\'' +
                ", rowCount='" + rowCount + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }

    /**
     * Maps a category to 1 through 5 in the order stay, order, parking, delivery, finish, ignoring
     * case; "all", null and any other text give 0. For example "Parking" returns 3.
     */
    public static int getStatusInt(String orderType) {
        int status = 0;
        if (CallListRequest.CALLLIST_ORDERTYPE_STAY.equalsIgnoreCase(orderType)) {
            status = 1;
        } else if (CallListRequest.CALLLIST_ORDERTYPE_ORDER.equalsIgnoreCase(orderType)) {
            status = 2;
        } else if (CallListRequest.CALLLIST_ORDERTYPE_PARKING.equalsIgnoreCase(orderType)) {
            status = 3;
        } else if (CallListRequest.CALLLIST_ORDERTYPE_DELIVERY.equalsIgnoreCase(orderType)) {
            status = 4;
        } else if (CallListRequest.CALLLIST_ORDERTYPE_FINISH.equalsIgnoreCase(orderType)) {
            status = 5;
        }

        return status;
    }
}
