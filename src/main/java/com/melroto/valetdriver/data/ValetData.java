/*
 * Holds one valet entry that is filled from tag/value string pairs, with distance to a given point
 * added afterwards. set(tag, val) finds the tag's position in the fields array and calls the
 * matching setter. Numeric tags go to String overloads that parse the text only when it is
 * non-empty. setDestnation later fills the distance from a caller-supplied point, and
 * getMelroToTimesArray splits the stored times string into a list.
 */
package com.melroto.valetdriver.data;

import android.text.TextUtils;

import com.melroto.valetdriver.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValetData implements Serializable {
    /**
     * set relies on this order: index 0..10 each maps to one setter, so reordering or inserting
     * names changes which field a tag fills. A tag not listed here is silently ignored.
     */
    public String[] fields = {"response_id", "valet_center", "valet_name", "valet_photo_url", "valet_tel",
            "valet_value", "valet_insurance", "valet_addr", "valet_lat", "valet_lon", "valet_parking_times"};

    String responseId;
    String valetCenter;
    String valetName;
    String valetPhotoUrl;
    String valetTel;
    int valetValue;
    String valetInsurance;
    String valetAddr;
    double valetLat;
    double valetLon;
    String melroToTimes;
    /**
     * Not a parsed field: it stays 0.0 until setDestnation succeeds.
     */
    double distance;

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getValetCenter() {
        return valetCenter;
    }

    public void setValetCenter(String valetCenter) {
        this.valetCenter = valetCenter;
    }

    public String getValetName() {
        return valetName;
    }

    public void setValetName(String valetName) {
        this.valetName = valetName;
    }

    public String getValetPhotoUrl() {
        return valetPhotoUrl;
    }

    public void setValetPhotoUrl(String valetPhotoUrl) {
        this.valetPhotoUrl = valetPhotoUrl;
    }

    public String getValetTel() {
        return valetTel;
    }

    public void setValetTel(String valetTel) {
        this.valetTel = valetTel;
    }

    public int getValetValue() {
        return valetValue;
    }

    public void setValetValue(int valetValue) {
        this.valetValue = valetValue;
    }

    /**
     * A null or empty string leaves the current value unchanged (0 by default). Non-integer text
     * such as "3.5" throws NumberFormatException out of set.
     */
    public void setValetValue(String valetValue) {
        if (!TextUtils.isEmpty(valetValue))
            this.valetValue = Integer.parseInt(valetValue);
    }

    public String getValetInsurance() {
        return valetInsurance;
    }

    public void setValetInsurance(String valetInsurance) {
        this.valetInsurance = valetInsurance;
    }

    public String getValetAddr() {
        return valetAddr;
    }

    public void setValetAddr(String valetAddr) {
        this.valetAddr = valetAddr;
    }

    public double getValetLat() {
        return valetLat;
    }

    public void setValetLat(double valetLat) {
        this.valetLat = valetLat;
    }

    /**
     * Same rule as the int overload: "37.5" becomes 37.5, empty keeps the old value, and malformed
     * text throws NumberFormatException.
     */
    public void setValetLat(String valetLat) {
        if (!TextUtils.isEmpty(valetLat))
            this.valetLat = Double.parseDouble(valetLat);
    }

    public double getValetLon() {
        return valetLon;
    }

    public void setValetLon(double valetLon) {
        this.valetLon = valetLon;
    }

    public void setValetLon(String valetLon) {
        if (!TextUtils.isEmpty(valetLon))
            this.valetLon = Double.parseDouble(valetLon);
    }

    public String getMelroToTimes() {
        return melroToTimes;
    }

    /**
     * Builds a fresh mutable list on each call. For example, "10:00|12:00" gives [10:00, 12:00],
     * and a null or empty string gives an empty list. String.split drops trailing empties, so
     * "a|b|" gives [a, b].
     */
    public List<String> getMelroToTimesArray() {
        if (!TextUtils.isEmpty(melroToTimes)) {
            // split takes a regex, so the pipe separator must be escaped
            String[] timeArray = melroToTimes.split("\\|");
            return new ArrayList<String>(Arrays.asList(timeArray));
        }
        else {
            return new ArrayList<String>();
        }
    }

    public void setMelroToTimes(String melroToTimes) {
        this.melroToTimes = melroToTimes;
    }

    /**
     * Passes the caller's point first, then this valet's coordinates. If lat/lon were never set,
     * they are 0.0. On an exception the stack trace is printed and distance keeps its previous
     * value.
     */
    public void setDestnation(double mlat, double mlon) {
        try {
            distance = Common.getDistanceMeter(mlat, mlon, getValetLat(), getValetLon());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getDistance() {
        return distance;
    }

    /**
     * %f always prints six decimals using the default locale, e.g. 1234.5 becomes "1234.500000".
     */
    public String getDistanceString() {
        return String.format("%f", distance);
    }

    /**
     * The first matching name wins. A null or unknown tag matches nothing because equals(null) is
     * false, so nothing changes.
     */
    public void set(final String tag, final String val) {
        if (fields[0].equals(tag))
            setResponseId(val);
        else if (fields[1].equals(tag))
            setValetCenter(val);
        else if (fields[2].equals(tag))
            setValetName(val);
        else if (fields[3].equals(tag))
            setValetPhotoUrl(val);
        else if (fields[4].equals(tag))
            setValetTel(val);
        else if (fields[5].equals(tag))
            setValetValue(val);
        else if (fields[6].equals(tag))
            setValetInsurance(val);
        else if (fields[7].equals(tag))
            setValetAddr(val);
        else if (fields[8].equals(tag))
            setValetLat(val);
        else if (fields[9].equals(tag))
            setValetLon(val);
        else if (fields[10].equals(tag))
            setMelroToTimes(val);
    }

    @Override
    public String toString() {
        return "ValetData{" +
                "responseId='" + responseId + '\'' +
                ", valetCenter='" + valetCenter + '\'' +
                ", valetName='" + valetName + '\'' +
                ", valetPhotoUrl='" + valetPhotoUrl + '\'' +
                ", valetTel='" + valetTel + '\'' +
                ", valetValue=" + valetValue +
                ", valetInsurance='" + valetInsurance + '\'' +
                ", valetAddr='" + valetAddr + '\'' +
                ", valetLat=" + valetLat +
                ", valetLon=" + valetLon +
                ", melroToTimes='" + melroToTimes + '\'' +
                ", distance=" + distance +
                '}';
    }
}
