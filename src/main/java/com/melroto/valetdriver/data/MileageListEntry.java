/*
 * Holds one mileage list entry, filled key by key through set. set maps each wire key in fields to
 * a setter and parses the day and value strings to numbers.
 */
package com.melroto.valetdriver.data;

import android.text.TextUtils;

import java.io.Serializable;

public class MileageListEntry implements Serializable {

	String[] fields = {"idx","m_list_day","m_list_title","m_list_value"};

	String idx;
	long mListDay;
	String mListTitle;
	int mListValue;

	public String getIdx() {
		return idx;
	}
	public void setIdx(String idx) {
		this.idx = idx;
	}
	public long getmListDay() {
		return mListDay;
	}
	public void setmListDay(long mListDay) {
		this.mListDay = mListDay;
	}
	public void setmListDay(String listday) {
		// Empty or null text keeps the current day; "20" becomes 20L, and non-numeric text throws
		// NumberFormatException.
		if( !TextUtils.isEmpty(listday) )
			this.mListDay = Long.parseLong( listday );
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
	public void setmListValue(String listValue) {
		// Same rule as the day, but parsing uses int, so text beyond the int range throws.
		if( !TextUtils.isEmpty(listValue) )
			this.mListValue = Integer.parseInt( listValue );
	}

	public void set( String key, String value ) {
		// Keys not in fields, including null, are ignored.
		if ( fields[0].equals( key ) )
			this.setIdx(value);
		else if ( fields[1].equals( key ) )
			this.setmListDay(value);
		else if ( fields[2].equals( key ) )
			this.setmListTitle(value);
		else if ( fields[3].equals( key ) )
			this.setmListValue(value);
	}
}
