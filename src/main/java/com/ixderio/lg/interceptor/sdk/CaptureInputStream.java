/*
 * Wraps an input stream and copies each byte read into a chunked buffer, while itsPos tracks the
 * logical read position. Because reset moves itsPos back to the mark, bytes read again are not
 * copied twice: data is appended only where the position passes the captured size. Capture
 * failures are swallowed so the caller still gets its read result, and a reset past the mark's
 * read limit is recorded as a Throwable incident.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.io.ChunkByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CaptureInputStream extends InputStream
{
	private InputStream itsInputStream;
	private int itsPos;
	private int itsMarkPos;
	private int itsReadLimit;
	private ChunkByteArrayOutputStream itsCapturedData;
	// Records a Throwable at the time of each reset() call that exceeded the read limit
	private List itsIncidents;
	
	public CaptureInputStream(InputStream stream)
	{
		itsInputStream = stream;
		itsCapturedData = new ChunkByteArrayOutputStream();
	}
	public byte[] getCapturedData()
	{
		return itsCapturedData.toByteArray(itsPos);
	}
	public int read() throws IOException
	{
		int ch = itsInputStream.read();
		try {
			if (ch < 0) return ch;
			++itsPos;
			// After a reset to position 10 with 20 bytes captured, re-reading bytes 11 to 20
			// appends nothing.
			if (itsPos > itsCapturedData.size()) {
				itsCapturedData.write(ch);
			}
		} catch (Throwable t) {
		}
		return ch;
	}
	public int read(byte[] b) throws IOException
	{
		int cnt = itsInputStream.read(b);
		try {
			if (cnt > 0) {
				int pos = itsPos + cnt;
				int size = itsCapturedData.size();
				if (pos > size) {
					// With itsPos 10, 20 bytes captured and 15 read, pos is 25, so the 5 bytes
					// starting at index 10 of b are appended.
					itsCapturedData.write(b, size - itsPos, pos - size);
				}
				itsPos = pos;
			}
		} catch (Throwable t) {
		}
		return cnt;
	}
	public int read(byte[] b, int off, int len) throws IOException
	{
		int cnt = itsInputStream.read(b, off, len);
		try {
			if (cnt > 0) {
				int pos = itsPos + cnt;
				int size = itsCapturedData.size();
				if (pos > size) {
					itsCapturedData.write(b, off + size - itsPos, pos - size);
				}
				itsPos = pos;
			}
		} catch (Throwable t) {
		}
		return cnt;
	}
	public int available() throws IOException
	{
		return itsInputStream.available();
	}
	public void close() throws IOException
	{
		itsInputStream.close();
	}
	public void mark(int readlimit)
	{
		itsMarkPos = itsPos;
		itsReadLimit = readlimit;
		itsInputStream.mark(readlimit);
	}
	public void reset() throws IOException
	{
		itsInputStream.reset();
		// For example, a mark at 0 with limit 8 and 12 bytes captured records an incident, yet the
		// reset still goes ahead.
		if (itsCapturedData.size() - itsMarkPos > itsReadLimit) {
			// Exceeded the read limit: create a Throwable to keep a record of it
			if (itsIncidents == null) itsIncidents = new ArrayList(4);
			itsIncidents.add(new Throwable("reset() exceeded the read limit"));
		}
		itsPos = itsMarkPos;
	}
	public boolean markSupported()
	{
		return itsInputStream.markSupported();
	}
}
