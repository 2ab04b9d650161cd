/*
 * Builds a mileage history request for a time range, with an order type of list or delete. The
 * time bounds come from the two-argument constructor or the setters. getRequestParameterMap adds
 * them, with the order type and index list, on top of the base parameters.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class MileageHistoryRequest extends RequestBase implements Serializable {

	public final static String ORDER_TYPE_LIST = "list";           //마일리지 History 조회
	public final static String ORDER_TYPE_DELETE = "delete";       //마일리지 History 삭제

	/**
	 * Both bounds stay 0 when the Context constructor is used and no setter is called.
	 */
	long startTstamp;      //시작날짜
	long endTstamp;        //종료날짜

	String orderType;      //(list, delete)요청처리 타입
	/**
	 * Sent as a single string under order_idxs; null when never set.
	 */
	String orderIdxs;      //현재 조회된 리스트 idx Array

	public MileageHistoryRequest(Context context) {
		init(context);
	}

	public MileageHistoryRequest(long _startTstamp, long _endTstamp) {
		startTstamp = _startTstamp;
		endTstamp = _endTstamp;
	}

	public HashMap<String, Object> getRequestParameterMap() {
		HashMap<String, Object> requestMap = getBaseParameter();

		// The long bounds are boxed to Long in the map; all four keys are always present, with
		// null for an unset orderType or orderIdxs.
		requestMap.put("start_tstamp", getStartTstamp());
		requestMap.put("end_tstamp", getEndTstamp());
		requestMap.put("order_type", getOrderType());
		requestMap.put("order_idxs", getOrderIdxs());
		return requestMap;
	}

	public long getStartTstamp() {
		return startTstamp;
	}

	public void setStartTstamp(long startTstamp) {
		this.startTstamp = startTstamp;
	}

	public long getEndTstamp() {
		return endTstamp;
	}

	public void setEndTstamp(long endTstamp) {
		this.endTstamp = endTstamp;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getOrderIdxs() {
		return orderIdxs;
	}

	public void setOrderIdxs(String orderIdxs) {
		this.orderIdxs = orderIdxs;
	}

	@Override
	public String toString() {
		return "UsageHistoryRequest{" +
				"startTstamp=" + startTstamp +
				", endTstamp=" + endTstamp +
				", orderType='" + orderType + '\'' +
				", orderIdxs='" + orderIdxs + '\'' +
				", requestId='" + requestId + '\'' +
				", deviceId='" + deviceId + '\'' +
				", requestType='" + requestType + '\'' +
				", requestLocale='" + requestLocale + '\'' +
				", deviceInfo=" + deviceInfo.toString() +
				'}';
	}
}
