/*
 * Describes one valet center by its index, name, phone, an int value, insurance text, address,
 * latitude and longitude. set takes string pairs keyed by the names in fields and passes the
 * numeric ones through the parsing String setter overloads. getRequestParameterMap returns the
 * same eight keys, with the numbers as boxed int and double values.
 */
package com.melroto.valetdriver.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

public class ValetCenter implements Serializable {
    String centerIdx;
    String centerName;
    String centerTel ;
    /**
     * The numeric fields stay at 0 and 0.0 until set, so a center with no coordinates reports 0,0.
     */
    int centerValue ;
    String centerInsurance ;
    String centerAddr ;
    double centerLat ;
    double centerLon ;

    /**
     * The index order matters to set: fields[3], [6] and [7] are the numeric keys that go to the
     * parsing setters.
     */
    public String fields[] = {
            "center_idx",
            "center_name",
            "center_tel",
            "center_value",
            "center_insurance",
            "center_addr",
            "center_lat",
            "center_lon",
    };

    public HashMap<String, Object> getRequestParameterMap() {
        // Writes the keys as literals that match the entries in fields, so the map and set use the
        // same names.
        HashMap<String, Object> map = new HashMap<>();

        map.put("center_idx", getCenterIdx());
        map.put("center_name", getCenterName());
        map.put("center_tel", getCenterTel());
        map.put("center_value", getCenterValue());
        map.put("center_insurance", getCenterInsurance());
        map.put("center_addr", getCenterAddr());
        map.put("center_lat", getCenterLat());
        map.put("center_lon", getCenterLon());

        return map;
    }


    public String getCenterIdx() {
        return centerIdx;
    }

    public void setCenterIdx(String centerIdx) {
        this.centerIdx = centerIdx;
    }

    public String getCenterName() {
        return centerName;
    }

    public void setCenterName(String centerName) {
        this.centerName = centerName;
    }

    public String getCenterTel() {
        return centerTel;
    }

    public void setCenterTel(String centerTel) {
        this.centerTel = centerTel;
    }

    public int getCenterValue() {
        return centerValue;
    }

    public void setCenterValue(int centerValue) {
        this.centerValue = centerValue;
    }

    /**
     * Parses the text as an int, while null or empty text leaves the current value. For example,
     * "5" gives 5 and "" keeps the old value, but non-numeric text such as "5.0" throws
     * NumberFormatException.
     */
    public void setCenterValue(String strCenterValue) {
        if (TextUtils.isEmpty(strCenterValue) == false) {
            this.centerValue = Integer.parseInt(strCenterValue);
        }
    }

    public String getCenterInsurance() {
        return centerInsurance;
    }

    public void setCenterInsurance(String centerInsurance) {
        this.centerInsurance = centerInsurance;
    }

    public String getCenterAddr() {
        return centerAddr;
    }

    public void setCenterAddr(String centerAddr) {
        this.centerAddr = centerAddr;
    }

    public double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(double centerLat) {
        this.centerLat = centerLat;
    }

    /**
     * Follows the same rule as setCenterValue(String) but uses Double.parseDouble, so "37.5" gives
     * 37.5 and an empty string keeps the previous latitude.
     */
    public void setCenterLat(String strCenterLat) {
        if (TextUtils.isEmpty(strCenterLat) == false) {
            this.centerLat = Double.parseDouble(strCenterLat);
        }
    }

    public double getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(double centerLon) {
        this.centerLon = centerLon;
    }

    /**
     * Follows the same empty-text rule as the latitude setter, and malformed text throws
     * NumberFormatException.
     */
    public void setCenterLon(String strCenterLon) {
        if (TextUtils.isEmpty(strCenterLon) == false) {
            this.centerLon = Double.parseDouble(strCenterLon);
        }
    }

    /**
     * Compares the key with each fields entry in order and passes the raw string on. Unknown and
     * null keys are ignored, and a malformed number from the parsing setters propagates as an
     * exception.
     */
    public void set(String key, String value) {
        if (fields[0].equals(key)) {
            setCenterIdx(value);
        } else if (fields[1].equals(key)) {
            setCenterName(value);
        } else if (fields[2].equals(key)) {
            setCenterTel(value);
        } else if (fields[3].equals(key)) {
            setCenterValue(value);
        } else if (fields[4].equals(key)) {
            setCenterInsurance(value);
        } else if (fields[5].equals(key)) {
            setCenterAddr(value);
        } else if (fields[6].equals(key)) {
            setCenterLat(value);
        } else if (fields[7].equals(key)) {
            setCenterLon(value);
        }

    }

    /**
     * Leaves every field at its default: null strings and zero numbers.
     */
    public ValetCenter() {
    }

    @Override
    public String toString() {
        return "ValetCenter{" +
                "centerIdx='" + centerIdx + '\'' +
                ", centerName='" + centerName + '\'' +
                ", centerTel='" + centerTel + '\'' +
                ", centerValue=" + centerValue +
                ", centerInsurance='" + centerInsurance + '\'' +
                ", centerAddr='" + centerAddr + '\'' +
                ", centerLat=" + centerLat +
                ", centerLon=" + centerLon +
                '}';
    }
}
