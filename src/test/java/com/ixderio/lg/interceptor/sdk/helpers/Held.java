package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.lg.interceptor.sdk.ServerInteraction;

/**
 * What a server interaction holds, read through its getters on the thread that runs it, before
 * end() drops the request data.
 */
public final class Held {
	public final String upstreamID;
	public final String flowID;
	public final boolean hasHeaders;
	public final String url;
	public final String opName;
	public final String peer;
	public final byte[] payload;
	public final String failure;

	/**
	 * Runs inside the servlet, before si.end(); the queue then hands the finished object to the
	 * test thread.
	 */
	public Held(ServerInteraction si) {
		upstreamID = si.getUpstreamInteractionID();
		flowID = si.getFlowID();
		hasHeaders = si.getHasHeaders();
		url = si.getUrl();
		opName = si.getOpName();
		peer = si.getPeerAddr();
		payload = si.getPayload();
		failure = si.getFailure();
	}
}
