/*
 * Holds one mileage history entry: a checked flag used for selective delete, a seq identifier sent
 * in delete requests, a day value, a title and an integer amount. The set method maps tag names
 * from fields to the matching string setter. Those setters ignore null or empty text, so the
 * earlier value stays.
 */
package com.melroto.valetdriver.histories;

import android.text.TextUtils;

public class MileageHistoryData {
    boolean chk;
    int seq;
    long mListDay;
    String mListTitle;
    int mListValue;

    /**
     * Index order matters: set compares index 0, 1 and 2 to pick the day, title or amount setter.
     */
    public String[] fields = {"m_list_day", "m_list_title", "m_list_value"};

    public MileageHistoryData() {
    }

    public MileageHistoryData(boolean chk, int seq, long mListDay, String mListTitle, int mListValue) {

        this.chk = chk;
        this.seq = seq;
        this.mListDay = mListDay;
        this.mListTitle = mListTitle;
        this.mListValue = mListValue;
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

    public long getmListDay() {
        return mListDay;
    }

    public void setmListDay(long mListDay) {
        this.mListDay = mListDay;
    }

    /**
     * Null or empty input leaves the value unchanged; text that is not a number throws
     * NumberFormatException.
     */
    public void setmListDay(String mListDay) {
        if (!TextUtils.isEmpty(mListDay)) {
            this.mListDay = Long.parseLong(mListDay);
        }
    }

    public String getmListTitle() {
        return mListTitle;
    }

    public void setmListTitle(String mListTitle) {
        this.mListTitle = mListTitle;
    }

    public int getmListValue() {
        return mListValue;
    }

    public void setmListValue(int mListValue) {
        this.mListValue = mListValue;
    }

    public void setmListValue(String mListValue) {
        if (!TextUtils.isEmpty(mListValue)) {
            // Same rule as the day setter: empty input is skipped, and text that is not a number
            // throws.
            this.mListValue = Integer.valueOf(mListValue);
        }

    }

    /**
     * Tags not in fields are ignored. chk and seq can't be set this way.
     */
    public void set(String tag, String value) {
        if (fields[0].equals(tag)) {
            this.setmListDay(value);
        } else if (fields[1].equals(tag)) {
            this.setmListTitle(value);
        } else if (fields[2].equals(tag)) {
            this.setmListValue(value);
        }
    }

    @Override
    public String toString() {
        return "MileageHistoryData{" +
                "chk=" + chk +
                ", seq=" + seq +
                ", mListDay='" + mListDay + '\'' +
                ", mListTitle='" + mListTitle + '\'' +
                ", mListValue=" + mListValue +
                '}';
    }
}
