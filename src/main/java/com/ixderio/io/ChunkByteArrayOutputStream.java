package com.ixderio.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory output stream that keeps what is written in a list of chunks, so that growing it
 * never copies the bytes already written.
 */
public class ChunkByteArrayOutputStream extends OutputStream
{
    private static final int DEFAULT_CHUNK_SIZE = 1024;

    /** The number of bytes written so far. */
    protected int itsCount;

    private List itsChunks = new ArrayList();
    private byte[] itsCurrent;
    private int itsCurrentPos;

    public ChunkByteArrayOutputStream()
    {
        this(DEFAULT_CHUNK_SIZE);
    }

    /**
     * @param firstChunkSize the size of the first chunk; later chunks are at least as large.
     */
    public ChunkByteArrayOutputStream(int firstChunkSize)
    {
        // A size of zero or below still yields a one-byte chunk, since a negative array size would
        // throw.
        itsCurrent = new byte[Math.max(firstChunkSize, 1)];
        itsChunks.add(itsCurrent);
    }

    public void write(int b)
    {
        if (itsCurrentPos == itsCurrent.length)
            nextChunk();
        itsCurrent[itsCurrentPos++] = (byte) b;
        itsCount++;
    }

    public void write(byte[] b, int off, int len)
    {
        while (len > 0) {
            if (itsCurrentPos == itsCurrent.length)
                nextChunk();
            // n is bounded by the room left in the current chunk; each pass takes one more chunk
            // until len runs out.
            int n = Math.min(len, itsCurrent.length - itsCurrentPos);
            System.arraycopy(b, off, itsCurrent, itsCurrentPos, n);
            itsCurrentPos += n;
            itsCount += n;
            off += n;
            len -= n;
        }
    }

    /**
     * @return the number of bytes written.
     */
    public int size()
    {
        return itsCount;
    }

    /**
     * @return a copy of all bytes written.
     */
    public byte[] toByteArray()
    {
        return toByteArray(itsCount);
    }

    /**
     * @param n the number of bytes wanted; no more than size() are returned.
     * @return a copy of the first n bytes written.
     */
    public byte[] toByteArray(int n)
    {
        byte[] result = new byte[Math.max(0, Math.min(n, itsCount))];
        int pos = 0;
        // Every chunk but the current one is full, so copying whole chunks in order up to the
        // wanted count never runs past the chunk list.
        for (int i = 0; pos < result.length; i++) {
            byte[] chunk = (byte[]) itsChunks.get(i);
            int len = Math.min(chunk.length, result.length - pos);
            System.arraycopy(chunk, 0, result, pos, len);
            pos += len;
        }
        return result;
    }

    /**
     * Writes all bytes written so far to the given stream.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        int left = itsCount;
        for (int i = 0; left > 0; i++) {
            byte[] chunk = (byte[]) itsChunks.get(i);
            int len = Math.min(chunk.length, left);
            out.write(chunk, 0, len);
            left -= len;
        }
    }

    /**
     * @return the live chunk at the given index, not a copy.
     */
    protected byte[] getBuffer(int chunk)
    {
        return (byte[]) itsChunks.get(chunk);
    }

    private void nextChunk()
    {
        // Each new chunk doubles the last one and is never below 1024 bytes, so a first chunk of
        // 10 is followed by 1024, then 2048. Bytes already written are never copied.
        itsCurrent = new byte[Math.max(itsCurrent.length * 2, DEFAULT_CHUNK_SIZE)];
        itsCurrentPos = 0;
        itsChunks.add(itsCurrent);
    }
}
