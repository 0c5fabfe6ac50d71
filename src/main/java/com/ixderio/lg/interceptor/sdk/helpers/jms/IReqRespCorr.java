package com.ixderio.lg.interceptor.sdk.helpers.jms;

import java.io.Serializable;

/**
 * Marker interface used to correlate Request messages with Response messages.
 */
public interface IReqRespCorr extends Serializable {

}
