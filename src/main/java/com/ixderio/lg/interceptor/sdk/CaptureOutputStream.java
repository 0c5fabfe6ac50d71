/*
 * Copies every written byte into an in-memory chunked buffer and then passes it to the wrapped
 * stream; getCapturedData returns the copy. A capture failure is caught so the real write still
 * happens, and only the first such failure is logged as a warning.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.io.ChunkByteArrayOutputStream;
import com.ixderio.sdk.Log;

import java.io.IOException;
import java.io.OutputStream;

public final class CaptureOutputStream extends OutputStream
{
	OutputStream itsOutputStream;
	ChunkByteArrayOutputStream itsCapturedData;
	boolean itIsFirstOffense;
	
	public CaptureOutputStream(OutputStream stream)
	{
		itsOutputStream = stream;
		itsCapturedData = new ChunkByteArrayOutputStream();
		itIsFirstOffense = true;
	}
    public byte[] getCapturedData() {
        return itsCapturedData.toByteArray();
    }
	public void write(int b) throws IOException
	{
		try {
			itsCapturedData.write(b);
		} catch (Throwable t) {
			catchException(t);
		}
		// This is outside the try, so the wrapped stream's IOException still reaches the caller.
		itsOutputStream.write(b);
	}
	
	public void write(byte[] b, int off, int len) throws IOException
	{
		try {
			itsCapturedData.write(b, off, len);
		} catch (Throwable t) {
			catchException(t);
		}
		itsOutputStream.write(b, off, len);
	}
	public void flush() throws IOException
	{
		itsOutputStream.flush();
	}
	public void close() throws IOException
	{
		itsOutputStream.close();
	}
	private void catchException(Throwable t)
	{
		if (itIsFirstOffense) {
			itIsFirstOffense = false;
			Log.WARNING.log(t);
		}
	}
}
