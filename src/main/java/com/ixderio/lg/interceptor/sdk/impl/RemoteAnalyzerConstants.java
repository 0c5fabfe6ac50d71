/*
 * Protocol constants: the magic number framing requests and replies, and partition type codes.
 */
package com.ixderio.lg.interceptor.sdk.impl;

public interface RemoteAnalyzerConstants
{
    final int   MAGIC                           = 0xcc339955;

    final short I2A_AUTHENTICATION              = 0;
    final short I2A_WAIT_FOR_STABILIZER         = 1;
    final short A2I_BOOLEAN_STABILIZER_VALUE    = 0;

}
