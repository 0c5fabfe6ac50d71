package com.ixderio.lg.interceptor.sdk.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Big-endian output for the analyzer protocol, to a stream or to an in-memory buffer.
 */
class DataOutput extends DataOutputStream
{
    /**
     * Writes to an in-memory buffer.
     */
    DataOutput()
    {
        super(new ByteArrayOutputStream());
    }

    /**
     * With this constructor, writeTo and reset throw ClassCastException, because both need the
     * in-memory buffer.
     */
    DataOutput(OutputStream theOut)
    {
        super(theOut);
    }

    /**
     * Copies the in-memory buffer to the given stream.
     */
    void writeTo(OutputStream theOut) throws IOException
    {
        ((ByteArrayOutputStream) out).writeTo(theOut);
    }

    /**
     * Empties the in-memory buffer.
     */
    void reset()
    {
        ((ByteArrayOutputStream) out).reset();
        // written is DataOutputStream's byte count; left unchanged, size() would still count bytes
        // already discarded.
        written = 0;
    }
}
