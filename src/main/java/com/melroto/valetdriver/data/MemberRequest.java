/*
 * Builds a member add or modify request from driver info and a valet center.
 * getRequestParameterMap starts from the base parameters, merges the driver's own map, then adds
 * center_idx and order_type. Those two keys therefore win over any same keys from earlier steps.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class MemberRequest extends RequestBase implements Serializable {

	public final static String ORDER_TYPE_ADD = "add";                     //Member 등록 타입
	public final static String ORDER_TYPE_MODIFY = "modify";               //Member 수정 타입

	DriverInfo driverInfo;         //드라이버 정보
	String centerIdx;              //센터 아이디
	String orderType;              //(add:등록, modify:수정)

	public MemberRequest() {}

	public MemberRequest(Context context){
		init(context);
		driverInfo = new DriverInfo();
	}

	public MemberRequest(DriverInfo _driverInfo
			, ValetCenter _valetCenter
			, String _orderType) {

		// The given DriverInfo is stored by reference, so setting its valet center here also
		// changes the caller's object; it must not be null.
		setDriverInfo( _driverInfo );
		driverInfo.setValetCenter( _valetCenter );
		setOrderType( _orderType );
	}

	public String getCenterIdx() {
		return centerIdx;
	}

	public void setCenterIdx(String centerIdx) {
		this.centerIdx = centerIdx;
	}

	public DriverInfo getDriverInfo() {
		return driverInfo;
	}

	public void setDriverInfo(DriverInfo driverInfo) {
		this.driverInfo = driverInfo;
	}

	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public HashMap<String, Object> getRequestParameterMap() {
		HashMap<String, Object> requestMap = getBaseParameter();
		// putAll overwrites any base parameter that has the same key.
		requestMap.putAll( driverInfo.getRequestParameterMap() );

		// center_idx is read from driverInfo's valet center, which must be set; the centerIdx
		// field only appears in toString.
		requestMap.put("center_idx", driverInfo.getValetCenter().getCenterIdx());
		requestMap.put("order_type", getOrderType());

		return requestMap;
	}

	@Override
	public String toString() {
		return "MemberRequest{" +
				"centerIdx='" + centerIdx + '\'' +
				", driverInfo=" + driverInfo +
				", orderType='" + orderType + '\'' +
				", requestId='" + requestId + '\'' +
				", deviceId='" + deviceId + '\'' +
				", requestType='" + requestType + '\'' +
				", requestLocale='" + requestLocale + '\'' +
				", deviceInfo=" + deviceInfo.toString() +
				'}';
	}
}
