package com.melroto.valetdriver.data;

import java.io.Serializable;

/**
 * Start-up check reply: what the splash screen needs to route the driver (membership, update,
 * recommender step, grade, a job in progress and the call-centre number).
 */
public class CheckUpdateResponse extends ResponseBase implements Serializable {
    /**
     * set() compares names by index in this array.
     */
    public String[] fields = {
            "recommender_yn",
            "member_yn",
            "update_yn",
            "call_status",
            "driver_grade",
            "callcenter_tel",
            "response_id",
            "customer_lat",
            "customer_lon",
    };

    String recommenderYn;
    String memberYn;
    String updateYn;
    String callStatus;      // Base64 of {"data":{"response_id","action"}}, or empty
    String driverGrade;
    String callcenterTel;
    String responseId;
    String customerLat;
    String customerLon;

    public String getRecommenderYn() {
        return recommenderYn;
    }

    public String getMemberYn() {
        return memberYn;
    }

    public String getUpdateYn() {
        return updateYn;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public String getDriverGrade() {
        return driverGrade;
    }

    public String getCallcenterTel() {
        return callcenterTel;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getCustomerLat() {
        return customerLat;
    }

    public String getCustomerLon() {
        return customerLon;
    }

    /**
     * Fills one field from a name/value pair. Names not in fields are ignored.
     */
    public void set(String key, String value) {
        if (fields[0].equals(key)) {
            recommenderYn = value;
        } else if (fields[1].equals(key)) {
            memberYn = value;
        } else if (fields[2].equals(key)) {
            updateYn = value;
        } else if (fields[3].equals(key)) {
            callStatus = value;
        } else if (fields[4].equals(key)) {
            driverGrade = value;
        } else if (fields[5].equals(key)) {
            callcenterTel = value;
        } else if (fields[6].equals(key)) {
            responseId = value;
        } else if (fields[7].equals(key)) {
            customerLat = value;
        } else if (fields[8].equals(key)) {
            customerLon = value;
        }
    }

    @Override
    public String toString() {
        return "CheckUpdateResponse{" +
                "recommenderYn='" + recommenderYn + '\'' +
                ", memberYn='" + memberYn + '\'' +
                ", updateYn='" + updateYn + '\'' +
                ", callStatus='" + callStatus + '\'' +
                ", driverGrade='" + driverGrade + '\'' +
                ", callcenterTel='" + callcenterTel + '\'' +
                ", responseId='" + responseId + '\'' +
                ", customerLat='" + customerLat + '\'' +
                ", customerLon='" + customerLon + '\'' +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
