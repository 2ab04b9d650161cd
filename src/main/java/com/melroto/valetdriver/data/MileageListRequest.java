/*
 * Builds a mileage list request whose parameter map is exactly the base parameters, with no fields
 * of its own.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class MileageListRequest extends RequestBase implements Serializable {

	/**
	 * The no-argument form skips init(context).
	 */
	public MileageListRequest() {}
	public MileageListRequest(Context context) {
		init(context);
	}

	public HashMap<String, Object> getRequestParameterMap() {
		return getBaseParameter();
	}

	@Override
	public String toString() {
		return "MileageListRequest{" +
				"requestId='" + requestId + '\'' +
				", deviceId='" + deviceId + '\'' +
				", requestType='" + requestType + '\'' +
				'}';
	}
}
