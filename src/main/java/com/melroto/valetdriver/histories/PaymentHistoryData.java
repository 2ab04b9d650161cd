/*
 * Holds one payment record and fills it from key/value string pairs. set matches a key against the
 * names in fields and calls the matching setter, ignoring unknown keys. chk and seq have no key
 * there, so they are set only through their own setters or the full constructor.
 */
package com.melroto.valetdriver.histories;

import android.text.TextUtils;

public class PaymentHistoryData {
    /**
     * Row checkbox state; the activity's delete request reads it to pick rows when not deleting
     * all.
     */
    boolean chk;
    int seq;
    String idx;
    long datetime;
    String summary;
    String paymethod;
    int value;

    /**
     * Order matters: set compares the key with fields[0] through fields[4] in turn, so each index
     * is tied to one setter.
     */
    public String[] fields = {
            "idx"
            , "datetime"
            , "summary"
            , "paymethod"
            , "value"
    };

    public PaymentHistoryData() {

    }

    public PaymentHistoryData(boolean chk, int seq, String idx, long datetime, String summary, String paymethod, int value) {
        this.chk = chk;
        this.seq = seq;
        this.idx = idx;
        this.datetime = datetime;
        this.summary = summary;
        this.paymethod = paymethod;
        this.value = value;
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

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    /**
     * Null or empty text keeps the old value; any other text must parse as a long or
     * Long.parseLong throws NumberFormatException.
     */
    public void setDatetime(String datetime) {
        if (!TextUtils.isEmpty(datetime)) {
            this.datetime = Long.parseLong(datetime);
        }
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getPaymethod() {
        return paymethod;
    }

    public void setPaymethod(String paymethod) {
        this.paymethod = paymethod;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Same rule as setDatetime(String) but with Integer.parseInt, e.g. "1500" sets 1500 and ""
     * keeps the previous value.
     */
    public void setValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            this.value = Integer.parseInt(value);
        }
    }

    /**
     * Exact, case-sensitive key match, e.g. set("summary", "x") calls setSummary; a null or
     * unknown key changes nothing.
     */
    public void set(String key, String value) {
        if (fields[0].equals(key)) {
            setIdx(value);
        } else if (fields[1].equals(key)) {
            setDatetime(value);
        } else if (fields[2].equals(key)) {
            setSummary(value);
        } else if (fields[3].equals(key)) {
            setPaymethod(value);
        } else if (fields[4].equals(key)) {
            setValue(value);
        }
    }

    @Override
    public String toString() {
        return "PaymentHistoryData{" +
                "chk=" + chk +
                ", seq=" + seq +
                ", idx='" + idx + '\'' +
                ", datetime=" + datetime +
                ", summary='" + summary + '\'' +
                ", paymethod='" + paymethod + '\'' +
                ", value=" + value +
                '}';
    }
}
