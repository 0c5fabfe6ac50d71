package com.ixderio.lg.interceptor.sdk.impl;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Big-endian input for the analyzer protocol.
 */
class DataInput extends DataInputStream
{
    /**
     * DataInputStream already reads big-endian, so nothing here is overridden.
     */
    DataInput(InputStream theIn)
    {
        super(theIn);
    }
}
