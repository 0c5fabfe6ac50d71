/*
 * Holds a shared itIsChunking flag: writeBytes() sets it and returns a Chunk, and every other
 * public write, flush and close method throws until that Chunk is closed. The Chunk batches bytes
 * in a buffer owned by this stream and allocated on first use. It writes each batch straight to
 * the wrapped stream with a size header, because going through this object would hit the flag
 * check. Length headers use a +1 offset so that 0 can stand for null.
 */
package com.ixderio.lg.interceptor.internal;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes variable-length integers, length-prefixed byte arrays and strings,
 * and chunked byte streams in the format read by {@link DataInputStream}.
 */
public class DataOutputStream extends OutputStream {

    /**
     * The default buffer size can be overridden with the "com.ixderio.defaultChunkSize" system
     * property and is 2048 otherwise.
     */
    private static final int DEFAULT_CHUNK_BUFFER_SIZE =
        Integer.getInteger("com.ixderio.defaultChunkSize", 2048);

    private final OutputStream itsOutputStream;
    private final int itsChunkBufferSize;
    private byte[] itsChunkBuffer;
    private boolean itIsChunking;

    public DataOutputStream(OutputStream outputStream) {
        this(outputStream, DEFAULT_CHUNK_BUFFER_SIZE);
    }

    public DataOutputStream(OutputStream outputStream, int chunkBufferSize) {
        itsOutputStream = outputStream;
        itsChunkBufferSize = chunkBufferSize;
    }
    
    /**
     * The first byte holds only 6 magnitude bits here, against 7 in the unsigned case, so 63 needs
     * 1 byte and 64 needs 2.
     */
    public static int sizeForSignedInt(int value) {
        int size = 1;
        value = Math.abs(value);
        value >>= 6;
        while (value > 0) {
            size++;
            value >>= 7;
        }
        return size;            
    }
    
    /**
     * 127 fits in 1 byte and 128 needs 2, matching the encoding written by writeUnsignedInt.
     */
    public static int sizeForUnsignedInt(int value) {
        int size = 1;
        value = Math.abs(value);
        value >>= 7;
        while (value > 0) {
            size++;
            value >>= 7;
        }
        return size;
    }
    
    public void writeUnsignedInt(int value) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        writeUnsignedInt(this, value);
    }
    
    /**
     * Writes the lowest 7 bits first, setting 0x80 on every byte except the last. For example, 300
     * is written as 0xAC, 0x02.
     */
    private static void writeUnsignedInt(OutputStream stream, int value)
        throws IOException {
        if (value == 0) {
            stream.write(0);
            return;
        }
            
        if (value < 0) {
            throw new IOException("Invalid unsigned value: " + value);
        }
        
        int b = value & 0x7F;
        value >>= 7;
        while (value > 0) {
            stream.write(b | 0x80);
            b = value & 0x7F;
            value >>= 7;
        }
        stream.write(b);
    }
    
    public void writeUnsignedLong(long value) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }

        if (value == 0) {
            this.write(0);
            return;
        }
            
        if (value < 0) {
            throw new IOException("Invalid unsigned value: " + value);
        }
        
        int b = (int)(value & 0x7F);
        value >>= 7;
        while (value > 0) {
            this.write(b | 0x80);
            b = (int)(value & 0x7F);
            value >>= 7;
        }
        this.write(b);
    }
    
    /**
     * A non-empty array is written as length + 1, the bytes and a 0 terminator; for example, {5,
     * 6, 7} becomes 4, 5, 6, 7, 0. The terminator is what DataInputStream.readBytes expects after
     * the first block.
     */
    public void writeBytes(byte[] bytes) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }

        if (bytes == null) {
            write(0);
            return;
        }
        
        if (bytes.length == 0) {
            write(1);
            return;
        }
        
        writeUnsignedInt(bytes.length + 1);
        write(bytes);
        write(0);
    }
    
    public OutputStream writeBytes() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }

        itIsChunking = true;
        return new Chunk(this);
    }
    
    /**
     * Unlike writeBytes, no 0 terminator follows the bytes, because readUTF reads exactly the
     * counted bytes.
     */
    public void writeUTF(String aString) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }

        if (aString == null) {
            write(0);
            return;
        }
        
        if (aString.length() == 0) {
            write(1);
            return;
        }

        byte[] bytes = aString.getBytes("UTF-8");
        writeUnsignedInt(bytes.length + 1);
        write(bytes);
    }
    
    public OutputStream getOutputStream() {
        return itsOutputStream;
    }
    
    public void write(int b) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        itsOutputStream.write(b);
    }
    
    public void write(byte[] buf) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        itsOutputStream.write(buf);
    }
    
    public void write(byte[] buf, int off, int len) throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        itsOutputStream.write(buf, off, len);
    }
    
    public void flush() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        itsOutputStream.flush();
    }
    
    public void close() throws IOException {
        if (itIsChunking) {
            throw new IOException("A chunk is still open.");
        }
        itsOutputStream.close();
    }
    
    /**
     * Does <em>not</em> close the underlying OutputStream.
     */
    private static class Chunk extends OutputStream {
        private final DataOutputStream itsDataOutputStream;
        /**
         * This buffer is shared with the parent so that successive chunks reuse one allocation.
         */
        private final byte[] itsBuffer;
        /**
         * Only the first header written by this Chunk carries the +1 offset that the reader
         * subtracts.
         */
        private boolean itIsFirstChunk;
        private int itsChunkSize;
        private boolean itIsClosed;
        
        Chunk(DataOutputStream dataOutputStream) {
            itsDataOutputStream = dataOutputStream;
            itIsFirstChunk = true;
            if (itsDataOutputStream.itsChunkBuffer == null) {
                itsDataOutputStream.itsChunkBuffer =
                    new byte[itsDataOutputStream.itsChunkBufferSize];
            }
            itsBuffer = itsDataOutputStream.itsChunkBuffer;
        }
        
        public void write(int b) throws IOException {
            if (itIsClosed) {
                throw new IOException("Chunk is closed.");
            }
            
            itsBuffer[itsChunkSize++] = (byte)b;
            if (itsChunkSize == itsBuffer.length) {
                flushChunk();
            }
        }
        
        public void write(byte[] buf) throws IOException {
            write(buf, 0, buf.length);
        }
        
        public void write(byte[] buf, int off, int len) throws IOException {
            if (itIsClosed) {
                throw new IOException("Chunk is closed.");
            }

            // The data is copied only if it leaves room in the buffer. Otherwise the buffered
            // bytes and the caller's bytes go out together under one header, avoiding a copy. For
            // example, with 2000 of 2048 bytes buffered, writing 100 bytes emits a single chunk of
            // 2100 bytes, with header 2101 if it is the first chunk.
            if (len < itsBuffer.length - itsChunkSize) {
                System.arraycopy(buf, off, itsBuffer, itsChunkSize, len);
                itsChunkSize += len;
                if (itsChunkSize == itsBuffer.length) {
                    flushChunk();
                }
            }
            else {
                flushChunk(buf, off, len);
            }
        }
        
        public void flush() throws IOException {
            if (itIsClosed) {
                throw new IOException("Chunk is closed.");
            }

            flushChunk();
        }

        public void close() throws IOException {
            if (itIsClosed) {
                throw new IOException("Chunk is closed.");
            }

            try {
                flushChunk();
                // The 0 written after the last chunk is the terminator that both Chunk.read and
                // readBytes stop on.
                itsDataOutputStream.itsOutputStream.write(0);
                itsDataOutputStream.itIsChunking = false;
            }
            finally {
                // The Chunk is marked closed even if writing fails; in that case the parent's
                // itIsChunking flag is left set.
                itIsClosed = true;
            }
        }
        
        private void flushChunk() throws IOException {
            flushChunk(null, 0, 0);
        }
        
        private void flushChunk(byte[] buf, int off, int len) throws IOException {
            int chunkSize = itsChunkSize;
            if (buf != null) {
                chunkSize += len;
            }
            // Nothing is written for an empty flush, since a 0 header mid-stream would read as the
            // terminator.
            if (chunkSize == 0) {
                return;
            }
            
            if (itIsFirstChunk) {
                chunkSize++;
                itIsFirstChunk = false;
            }
            
            OutputStream stream = itsDataOutputStream.itsOutputStream;
            writeUnsignedInt(stream, chunkSize);
            stream.write(itsBuffer, 0, itsChunkSize);
            if (buf != null) {
                stream.write(buf, off, len);
            }
            itsChunkSize = 0;
        }
    }
}
