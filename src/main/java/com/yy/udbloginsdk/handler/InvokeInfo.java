/*
 * Holds the request, the listener registered for it and, once it arrives, the matching event;
 * ResultHandler fills the request and listener, sets the event on a match, then posts this object
 * to the main thread.
 */
package com.yy.udbloginsdk.handler;

import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbloginsdk.OnResultListener;

public class InvokeInfo {

	AuthRequest.AuthBaseReq request;
	
	AuthEvent.AuthBaseEvent event;
	
	OnResultListener<?> listener;

	public AuthEvent.AuthBaseEvent getEvent() {
		return event;
	}

	public OnResultListener<?> getListener() {
		return listener;
	}

	public AuthRequest.AuthBaseReq getRequest() {
		return request;
	}

	public void setEvent(AuthEvent.AuthBaseEvent event) {
		this.event = event;
	}

	public void setListener(OnResultListener<?> listener) {
		this.listener = listener;
	}

	public void setRequest(AuthRequest.AuthBaseReq request) {
		this.request = request;
	}
	
}
