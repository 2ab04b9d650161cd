/*
 * Holds one place entry, either a map search hit or a stored place, with its title, address,
 * coordinates, a numeric value, a timestamp, distance and two check flags. It can be built from a
 * TMap POI item plus the current position, which also fills in the distance, or from stored
 * fields, and the String setters parse text values. Entries sort by ascending distance, and
 * getTitle derives a title from the address when none was set.
 */
package com.melroto.valetdriver.search;

import android.text.TextUtils;

import com.skt.Tmap.TMapPOIItem;
import com.skt.Tmap.TMapPoint;
import com.melroto.valetdriver.Common;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SearchData implements Serializable, Comparable<SearchData> {

    boolean chk;
    private int seq;
    private String title;
    private String address;
    private int value;
    private long rdate;

    private double lat;
    private double lon;
    private double distance;
    private String distanceString;
    private boolean ischecked = false;

    public SearchData() {
    }

    public SearchData(int seq, String title, String address, int value, long rdate, double lat, double lon) {
        setSeq(seq);
        setTitle(title);
        setAddress(address);
        setValue(value);
        setRdate(rdate);
        setLat(lat);
        setLon(lon);
    }

    /**
     * Leaves seq at 0, and, like the other field constructor, leaves distance at 0 and
     * distanceString null.
     */
    public SearchData(String title, String address, int value, long rdate, double lat, double lon) {
        setTitle(title);
        setAddress(address);
        setValue(value);
        setRdate(rdate);
        setLat(lat);
        setLon(lon);
    }

    public SearchData(TMapPOIItem item, TMapPoint nowPoint) {
        setTitle(item.getPOIName());
        // replaceAll removes every " null" in the address once it ends that way, so "Seoul Jung-gu
        // null" becomes "Seoul Jung-gu".
        if (item.getPOIAddress().endsWith(" null"))
            setAddress(item.getPOIAddress().replaceAll(" null", ""));
        else
            setAddress(item.getPOIAddress());
        // Goes through setDistance so that distanceString is filled in along with the distance.
        setDistance(item.getDistance(nowPoint));
        setLat(item.getPOIPoint().getLatitude());
        setLon(item.getPOIPoint().getLongitude());
    }

    public boolean isChk() {
        return chk;
    }

    public void setChk(boolean _chk) {
        chk = _chk;
    }

    public void setDistanceString(String distanceString) {
        this.distanceString = distanceString;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getTitle() {
        // The derived title is written back into the field, so later calls return it without
        // splitting again.
        if (TextUtils.isEmpty(title)) {
            // Fall back to the last two words of the address
            try {
                // For "Seoul Gangnam-gu Yeoksam-dong 123" the title becomes "Yeoksam-dong 123"; a
                // one-word address gives that word. A null address throws inside the try, and the
                // title stays empty.
                String[] addrArray = address.split(" ");
                if (addrArray.length >= 2)
                    title = addrArray[addrArray.length - 2] + " " + addrArray[addrArray.length - 1];
                else
                    title = addrArray[addrArray.length - 1];
            } catch (Exception e) {
            }
        }
        return title;
    }

    public String getTitleEncoded() {
        String result = getTitle();
        try {
            if (!TextUtils.isEmpty(getTitle())) {
                // Applies URL form encoding, so spaces turn into "+" and non-ASCII characters into
                // %XX bytes. An empty or null title is returned unchanged.
                result = URLEncoder.encode(getTitle(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressEncoded() {
        String result = address;
        try {
            if (!TextUtils.isEmpty(address)) {
                result = URLEncoder.encode(address, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getAddressDecode() {
        String result = address;
        try {
            if (!TextUtils.isEmpty(address)) {
                // Reverses the form encoding, turning "+" back into spaces and %XX sequences into
                // characters.
                result = URLDecoder.decode(address, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setValue(String value) {
        // An empty or null string leaves the current value as it is. Non-numeric text throws
        // NumberFormatException to the caller.
        if (!TextUtils.isEmpty(value))
            this.value = Integer.parseInt(value);
    }

    public long getRdate() {
        return rdate;
    }

    public void setRdate(long rdate) {
        this.rdate = rdate;
    }

    public void setRdate(String rdate) {
        // Parsing of the text is left to Common.stringToTimestamp.
        this.rdate = Common.stringToTimestamp(rdate);
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLat(String lat) {
        // An empty or null string keeps the previous latitude. The longitude setter below behaves
        // the same way.
        if (!TextUtils.isEmpty(lat))
            this.lat = Double.parseDouble(lat);
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setLon(String lon) {
        if (!TextUtils.isEmpty(lon))
            this.lon = Double.parseDouble(lon);
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
        // Prints twelve decimal places, so 1234.5 gives "1234.500000000000". Keep this in step
        // with the distance whenever the distance is set.
        distanceString = String.format("%09.12f", distance);
    }

    public String getDistanceString() {
        return distanceString;
    }

    @Override
    public int compareTo(SearchData another) {
        // Ascending by distance using Double ordering, so NaN sorts after every number. Entries
        // built without a distance compare as 0.
        return new Double(distance).compareTo(another.distance);
    }

    public boolean isIschecked() {
        return ischecked;
    }

    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }

    @Override
    public String toString() {
        return "SearchData{" +
                "chk=" + chk +
                ", seq=" + seq +
                ", title='" + title + '\'' +
                ", address='" + address + '\'' +
                ", value=" + value +
                ", rdate=" + rdate +
                ", lat=" + lat +
                ", lon=" + lon +
                ", distance=" + distance +
                ", distanceString='" + distanceString + '\'' +
                ", ischecked=" + ischecked +
                '}';
    }
}
