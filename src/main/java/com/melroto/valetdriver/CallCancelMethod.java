/*
 * Wraps a CancelOrderResponse as a Callable: setCallMethod stores it and call() returns it
 * unchanged, or null if nothing was set.
 */
package com.melroto.valetdriver;

import com.melroto.valetdriver.data.CancelOrderResponse;

import java.util.concurrent.Callable;

public class CallCancelMethod implements Callable<CancelOrderResponse> {
	public CancelOrderResponse cancelOrderResponse;

	public void setCallMethod(CancelOrderResponse cancelOrderResponse){
		this.cancelOrderResponse = cancelOrderResponse;
	}

	@Override
	public CancelOrderResponse call() throws Exception {
		return cancelOrderResponse;
	}
	
}
