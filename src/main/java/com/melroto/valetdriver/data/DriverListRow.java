/*
 * Holds one driver's id, name, phone and status as strings. They are filled either through the
 * constructor or key by key through set, which maps the wire keys in fields to the matching
 * setter.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class DriverListRow implements Serializable {

	public final static String DRIVERLIST_STAT1FLAG_NORMAL = "0";    //Driver 기본 상태
	public final static String DRIVERLIST_STAT1FLAG_READY = "1";     //Driver Ready 상태
	
	String driverIdx;
	String driverName;
	String driverTel;
	String driverStatus;

	/**
	 * Positions here are fixed: set checks indexes 0 to 3 against the idx, name, tel and status
	 * setters, so reordering this array remaps keys.
	 */
	public String[] fields = { "driver_idx", "driver_name", "driver_tel", "driver_status" };

	public DriverListRow() {}
	public DriverListRow(String _driverIdx
			, String _driverName
			, String _driverTel
			, String _driverStatus) {
		driverIdx = _driverIdx;
		driverName = _driverName;
		driverTel = _driverTel;
		driverStatus = _driverStatus;
	}
	public String getDriverIdx() {
		return driverIdx;
	}
	public void setDriverIdx(String driverIdx) {
		this.driverIdx = driverIdx;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public String getDriverTel() {
		return driverTel;
	}
	public void setDriverTel(String driverTel) {
		this.driverTel = driverTel;
	}
	public String getDriverStatus() {
		return driverStatus;
	}
	public void setDriverStatus(String driverStatus) {
		this.driverStatus = driverStatus;
	}


	/**
	 * Compares key with each entry in fields in turn; an unknown or null key changes nothing, so
	 * set("driver_status", "1") stores "1" while set("status", "1") is ignored.
	 */
	public void set( String key, String value ) {
		if ( fields[0].equals( key ) )
			this.setDriverIdx(value);
		else if ( fields[1].equals( key ) )
			this.setDriverName(value);
		else if ( fields[2].equals( key ) )
			this.setDriverTel(value);
		else if ( fields[3].equals( key ) )
			this.setDriverStatus(value);
	}

	@Override
	public String toString() {
		return "DriverListRow{" +
				"driverIdx='" + driverIdx + '\'' +
				", driverName='" + driverName + '\'' +
				", driverTel='" + driverTel + '\'' +
				", driverStatus='" + driverStatus + '\'' +
				'}';
	}
}
