/*
 * Decodes the base-128 variable-length integers, length-prefixed byte arrays and strings, and
 * chunked byte streams written by DataOutputStream. readBytesAsStream hands out a Chunk that reads
 * the wrapped stream directly and sets itIsChunking. While that flag is set, every reading method
 * of this class except mark and markSupported throws. Closing the Chunk clears the flag, so the
 * chunk must be consumed to its terminator and closed before the outer stream is used again.
 */
package com.ixderio.lg.interceptor.internal;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class is used to read data streams produced using {@link
 * DataOutputStream}.
 */
public class DataInputStream extends InputStream {

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private static final int INITIAL_BUFFER_SIZE = 8192;
    
    private final InputStream itsInputStream;
    /**
     * This 256-byte scratch buffer is reused by readUTF for short strings to avoid allocating a
     * new array each call.
     */
    private final byte[] itsTempBuffer;
    /**
     * Set by readBytesAsStream and cleared only by Chunk.close.
     */
    private boolean itIsChunking;
    
    public DataInputStream(InputStream inputStream) {
        itsInputStream = inputStream;
        itsTempBuffer = new byte[256];
    }
    
    public int readUnsignedInt() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        return readUnsignedInt(itsInputStream);
    }
    
    /**
     * Groups of 7 bits arrive lowest first, and a set high bit means another byte follows. For
     * example, 0xAC 0x02 decodes as 0x2C = 44, then 44 | (2 << 7) = 300. More than four
     * continuation bytes push bits past bit 31, so a corrupt header can come back negative, and
     * callers check for that.
     */
    private static int readUnsignedInt(InputStream stream) throws IOException {
        int ret = stream.read();
        if (ret < 0) {
            throw new EOFException();
        }
        // A single byte below 128 is the whole value and needs no continuation loop.
        if (ret < 128) {
            return ret;
        }
        
        ret &= 0x7F;
        
        int shift = 7;
        int b;
        do  {
            b = stream.read();
            if (b < 0) {
                throw new EOFException();
            }
            ret |= ((b & 0x7F) << shift);
            shift += 7;
        } while ((b & 0x80) != 0);
        return ret;
    }


    /**
     * The first chunk header carries size + 1, so the returned stream is given one less. A header
     * of 0 yields an immediately empty Chunk. Later headers are plain sizes, and a 0 header ends
     * the data.
     */
    public InputStream readBytesAsStream() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        
        int chunkSize = readUnsignedInt();
        itIsChunking = true;
        
        if (chunkSize == 0) {
            return new Chunk(this, 0);
        }
        else {
            return new Chunk(this, chunkSize - 1);
        }
    }
    
    /**
     * The length header is 0 for null, 1 for an empty array, and n + 1 for n bytes. Those n bytes
     * may be followed by further chunks, each with a plain size header, until a 0 terminator. For
     * example, {5, 6, 7} arrives as 4, 5, 6, 7, 0. The empty-array case reads no terminator, which
     * matches what DataOutputStream.writeBytes(byte[]) emits.
     */
    public byte[] readBytes() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }

        int bytes = readUnsignedInt();
        if (bytes == 0) {
            return null;
        }
        if (bytes == 1) {
            return EMPTY_BYTE_ARRAY;
        }
        if (bytes < 0) {
            throw new IOException("Corrupted stream; received a negative " +
                "number of bytes: " + bytes);
        }
        
        bytes--;
        int total = bytes;
        
        byte[] chunk = readFully(total);
        
        // A 0 here is the usual terminator written after a single-block array, so the first block
        // is returned without copying.
        int chunkSize = readUnsignedInt();
        if (chunkSize == 0) {
            return chunk;
        }
        
        ArrayList chunks = new ArrayList();
        chunks.add(chunk);
        
        do {
            chunks.add(chunk = readFully(chunkSize));
            total += chunkSize;
            // Summing many chunk sizes can overflow int, and the sum wraps negative before an
            // oversized array is allocated.
            if (total < 0) {
                throw new IOException("Corrupted stream; total number of "
                    + "bytes exceeds the maximum array size.");
            }
            
            chunkSize = readUnsignedInt();
            if (chunkSize < 0) {
                throw new IOException("Corrupted stream; received a negative "
                    + "number of bytes: " + chunkSize);
            }
        } while (chunkSize > 0);
        
        // The collected chunks are concatenated in arrival order into one array of exactly the
        // summed length.
        byte[] result = new byte[total];
        
        int offset = 0;
        for (int i = 0, n = chunks.size(); i < n; i++) {
            chunk = (byte[])chunks.get(i);

            int len = chunk.length;
            System.arraycopy(chunk, 0, result, offset, len);
            offset += len;
        }
        
        return result;
    }
    
    private void readChunk(byte[] buf) throws IOException {
        int offset = 0;
        for (int bytes = buf.length; bytes > 0;) {
            int ret = read(buf, offset, bytes);
            if (ret < 0) {
                throw new EOFException();
            }
            offset += ret;
            bytes -= ret;
        }
    }

    /**
     * The buffer starts at no more than 8192 bytes and doubles as data actually arrives. A
     * corrupt, huge length therefore fails with EOFException before it can allocate the full size
     * up front. For example, a length of 20000 grows 8192, then 16384, then 20000.
     */
    private byte[] readFully(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Corrupted stream; received a negative " +
                "number of bytes: " + length);
        }
        byte[] buf = new byte[Math.min(length, INITIAL_BUFFER_SIZE)];
        int offset = 0;
        while (offset < length) {
            if (offset == buf.length) {
                byte[] larger =
                    new byte[(int)Math.min((long)length, 2L * buf.length)];
                System.arraycopy(buf, 0, larger, 0, offset);
                buf = larger;
            }
            int ret = read(buf, offset, buf.length - offset);
            if (ret < 0) {
                throw new EOFException();
            }
            offset += ret;
        }
        return buf;
    }
    
    /**
     * Uses the same 0 = null, 1 = "" and n + 1 length header as readBytes, but with no trailing
     * terminator; the bytes are decoded as UTF-8.
     */
    public String readUTF() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }

        int stringSize = readUnsignedInt();
        if (stringSize == 0) {
            return null;
        }
        stringSize--;
        if (stringSize == 0) {
            return "";
        }
            
        // A negative size from an overflowed header is routed to readFully, which rejects it.
        // Strings longer than the scratch buffer get a freshly allocated array.
        if (stringSize < 0 || itsTempBuffer.length < stringSize) {
            return new String(readFully(stringSize), "UTF-8");
        }

        byte[] buf = itsTempBuffer;

        readBytes(buf, 0, stringSize);
        return new String(buf, 0, stringSize, "UTF-8");
    }
    
    /**
     * Loops because one read may return fewer bytes than asked for. Reaching end of stream before
     * totLen bytes arrive throws EOFException.
     */
    private void readBytes(byte[] buf, int offset, int totLen)
        throws IOException {
        int len;
        int bytes = totLen;
        do {
            if ((len = read(buf, offset, bytes)) < 0) {
                throw new EOFException();
            }
            offset += len;
            bytes -= len;
        } while (bytes != 0);        
    }
    
    public int read() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        return itsInputStream.read();
    }
    
    public int read(byte[] buffer) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        return itsInputStream.read(buffer);
    }
    
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        return itsInputStream.read(buffer, off, len);
    }

    public long skip(long n) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        return itsInputStream.skip(n);
    }
    
    public int available() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        return itsInputStream.available();
    }

    /**
     * Checks whether the stream is chunking and throws an exception if that
     * is the case; otherwise closes the underlying stream.
     */
    public void close() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        itIsChunking = false;
        itsInputStream.close();
    }

    public void mark(int readlimit) {
        itsInputStream.mark(readlimit);
    }

    public void reset() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        itsInputStream.reset();
    }

    public boolean markSupported() {
        return itsInputStream.markSupported();
    }

    /**
     * Counts down the bytes left in the current chunk and reads the next size header from the
     * wrapped stream as soon as the count hits zero. The count therefore reaches 0 only after the
     * terminator has been read. The Chunk reads the wrapped stream directly because the outer
     * stream's own methods throw while chunking.
     */
    private static class Chunk extends InputStream {
        private final InputStream itsInputStream;
        private final DataInputStream itsDataInputStream;
        /**
         * The bytes left in the current chunk; 0 means the terminator has been consumed.
         */
        private int itsChunkSize;
        private boolean itIsClosed;
        
        private Chunk(DataInputStream dis, int chunkSize) {
            itsDataInputStream = dis;
            itsInputStream = dis.itsInputStream;
            itsChunkSize = chunkSize;
        }
        
        public int read() throws IOException {
            if (itIsClosed) {
                throw new IOException("Chunk has been closed.");
            }
            if (itsChunkSize == 0) {
                return -1;
            }
            
            int ret = itsInputStream.read();
            checkPrematureEOS(ret);
            // Reading the next header straight after the last byte of a chunk lets the zero check
            // at the top report end of data correctly on the next call.
            if ((--itsChunkSize) == 0) {
                itsChunkSize = readUnsignedInt(itsInputStream);
            }
            return ret;
        }
        
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        public int read(byte[] buffer, int off, int len) throws IOException {
            if (itIsClosed) {
                throw new IOException("Chunk has been closed.");
            }
            if (itsChunkSize == 0) {
                return -1;
            }

            if (buffer == null) {
                throw new IllegalArgumentException();
            } else if (off < 0 || len < 0 || len > buffer.length ||
                off > buffer.length || off + len > buffer.length) {
                throw new IndexOutOfBoundsException();
            }
            
            // The request is capped at the chunk's remaining bytes so that the next size header is
            // never returned as data.
            int ret = Math.min(len, itsChunkSize);
            ret = itsInputStream.read(buffer, off, ret);
            
            checkPrematureEOS(ret);

            if ((itsChunkSize -= ret) == 0) {
                itsChunkSize = readUnsignedInt(itsInputStream);
            }
            
            return ret;
        }

        public long skip(long n) throws IOException {
            if (itIsClosed) {
                throw new IOException("Chunk has been closed.");
            }
            if (itsChunkSize == 0) {
                return -1;
            }

            if (n < 0) {
                throw new IndexOutOfBoundsException();
            }
            
            n = Math.min(Math.min(n, Integer.MAX_VALUE), itsChunkSize);
            int ret = (int)itsInputStream.skip(n);

            if ((itsChunkSize -= ret) == 0) {
                itsChunkSize = readUnsignedInt(itsInputStream);
            }

            return ret;
        }
        
        public int available() throws IOException {
            if (itsChunkSize == 0) {
                return -1;
            }

            int ret = itsInputStream.available();
            checkPrematureEOS(ret);
            // The result never reports more than the current chunk holds, even if the wrapped
            // stream has more ready.
            return Math.min(itsChunkSize, ret);
        }
        
        /**
         * Fails if bytes are still left in the chunk. The underlying stream
         * is <em>not</em> closed.
         */
        public void close() throws IOException {
            if (itIsClosed) {
                throw new IOException("Chunk is already closed.");
            }
            
            // A positive count means the reader stopped before the 0 terminator, and the outer
            // stream would then be left positioned inside chunk data.
            if (itsChunkSize > 0) {
                throw new IOException("There are still " + itsChunkSize 
                    + " bytes in the chunk.");
            }
            
            // Clearing the parent's flag is what re-enables the outer stream's methods.
            itsDataInputStream.itIsChunking = false;
            itIsClosed = true;
        }
        
        public void mark(int readlimit) {
            throw new RuntimeException("Not supported");
        }
        
        public void reset() throws IOException {
            throw new IOException("Not supported");
        }
        
        public boolean markSupported() {
            return false;
        }
        
        private void checkPrematureEOS(int ret) throws IOException {
            if (ret < 0) {
                throw new IOException("Corrupted chunk; expected at least " +
                    itsChunkSize + " more bytes.");
            }
        }
    }
}
