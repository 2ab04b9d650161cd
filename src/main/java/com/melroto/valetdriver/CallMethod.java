/*
 * The same Callable wrapper for a CallRowResponse: setCallMethod stores the value and call()
 * returns it, or null before any set.
 */
package com.melroto.valetdriver;

import com.melroto.valetdriver.data.CallRowResponse;

import java.util.concurrent.Callable;

public class CallMethod implements Callable<CallRowResponse> {
	public CallRowResponse callRowResponse;

	public void setCallMethod(CallRowResponse mCallRowResponse) {
		this.callRowResponse = mCallRowResponse;
	}

	@Override
	public CallRowResponse call() throws Exception {
		return callRowResponse;
	}
}
