/*
 * An OutputStream that writes log output to a series of files in one directory, named basename +
 * milliseconds + extension. Once the current file passes the size limit, it switches to a new
 * file, deleting the oldest so at most NB_LOG_FILES remain. createPrintStream first collects the
 * existing matching files through the filter's side effect and sorts them newest first. It trims
 * them by count and by total size, then builds the stream with the survivors as its newest-first
 * history. If a new file cannot be opened during rollover, output switches to System.out and
 * rollover stops for good.
 */
package com.ixderio.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;

final class RolloverOutputStream extends OutputStream {
    
    private static final int NB_LOG_FILES;
    private static final int LOG_FILE_SIZE;

    /**
     * Newest-first list of the files counted against the limit. Once the constructor runs, it
     * includes the file currently being written at index 0.
     */
    final private ArrayList itsOldLogFiles;
    final private File itsDir;
    final private String itsBasename;
    final private String itsExt;

    private OutputStream itsOutput;
    private int itsSize;
    /**
     * Once true, bytes are no longer counted and no further rollover happens.
     */
    private boolean itIsStdout;


    static {
        // The count is clamped to 1 through 1000, default 10. The size property is in kilobytes,
        // with a minimum of 100, and is stored in bytes. The default gives 1024 * 1024 =
        // 1,048,576, and a setting of 50 becomes 102,400.
        NB_LOG_FILES =
          Math.max( 1, Math.min( 1000, Integer.getInteger( "com.ixderio.sdk.log.count", 10 ).intValue() ) );
        LOG_FILE_SIZE =
          Math.max( 100, Integer.getInteger( "com.ixderio.sdk.log.size", 1024 ).intValue() ) * 1024;
    }

    
    static PrintStream createPrintStream( PrintStream logger, File file ) throws IOException {
        // With a count of 1, a single plain file is opened and truncated, with no rollover, no
        // size limit and no autoflush.
        if ( NB_LOG_FILES <= 1 ) {
            PrintStream ps = new PrintStream( new FileOutputStream( file ) );
            logger.println( "Ixderio logging to \""
                            + file
                            + "\" using default locale." );
            return ps;
        }
        
        String basename = file.getName();
        String ext;
        // "app.log" splits into "app." and ".log", and "app" into "app." and "". The basename
        // keeps its trailing dot, so the file names become "app.<millis>.log".
        int extpos = basename.lastIndexOf('.');
        if ( extpos < 0 ) {
            basename = basename + '.';
            ext = "";
        }
        else {
            ext = basename.substring( extpos );
            basename = basename.substring( 0, extpos + 1 );
        }
        LogFilenameFilter lff = new LogFilenameFilter( basename, ext );
        File dir = file.getParentFile();
        if ( dir == null )
            dir = new File(".");
        // the filter collects the matching log files as a side effect
        dir.listFiles( lff );
        ArrayList logFiles = lff.itsLogFiles;
        Collections.sort( logFiles );
        // For example, with a count of 10 and 13 matching files, this deletes indices 12, 11 and
        // 10, the three oldest.
        if ( logFiles.size() > NB_LOG_FILES ) {
            // get rid of excess files
            for ( int ii = logFiles.size();
                  --ii >= NB_LOG_FILES; ) {
                LogFile lf = (LogFile) logFiles.remove( ii );
                lf.itsFile.delete();
            }
        }
        // The long cast keeps the product from overflowing int at large settings. The defaults
        // give 10 * 1,048,576 = 10,485,760 bytes.
        long maxTotalSize = (long) NB_LOG_FILES * LOG_FILE_SIZE;
        boolean fullBin = false;
        ArrayList oldLogFiles = new ArrayList();
        long ttlSize = 0;
        for ( int ii = 0, nn = logFiles.size();
              ii < nn;
              ii++ ) {
            LogFile lf = (LogFile) logFiles.get( ii );
            long lfSize = lf.itsFile.length();
            long newTTLSize = ttlSize + lfSize;
            // The walk runs newest to oldest. Once one file would push the total over the budget,
            // it and every older file are deleted, even smaller ones that would still fit.
            if ( fullBin
                 || newTTLSize > maxTotalSize ) {
                lf.itsFile.delete();
                fullBin = true;
            }
            else {
                oldLogFiles.add( lf.itsFile );
                ttlSize = newTTLSize;
            }
        }
        
        // The constructor immediately opens a fresh file, which can delete the oldest survivor to
        // stay within the count.
        OutputStream os = new RolloverOutputStream( dir, basename, ext, oldLogFiles );
        // force auto flush
        PrintStream ps = new PrintStream( os, true );
        logger.println( "Ixderio logging to \""
                        + basename
                        + '*'
                        + ext
                        + "\" using "
                        + "default locale." );
        return ps;
    }


    private RolloverOutputStream( File dir, String basename, String ext, ArrayList oldLogFiles )
    throws IOException {
        itsDir = dir;
        itsBasename = basename;
        itsExt = ext;
        itsOldLogFiles = oldLogFiles;
        openFile();
    }
    
    public void write( int b ) throws IOException {
        itsOutput.write( b );
        if ( ! itIsStdout ) {
            itsSize++;
            // The size is counted after the write, so a file can exceed LOG_FILE_SIZE by up to the
            // last write's length before the next file opens.
            if ( itsSize > LOG_FILE_SIZE )
                openNextFile();
        }
    }

    public void write( byte data[], int start, int len ) throws IOException {
        itsOutput.write( data, start, len );
        if ( ! itIsStdout ) {
            itsSize += len;
            if ( itsSize > LOG_FILE_SIZE )
                openNextFile();
        }
    }
    
    public void flush() throws IOException {
        itsOutput.flush();
    }
    
    
    public void close() throws IOException {
        itsOutput.close();
    }
    
    
    /**
     * Errors while closing are ignored. If opening the next file fails, output falls back to
     * System.out. The counter is reset either way.
     */
    private void openNextFile() throws IOException {
        try {
            if ( itsOutput != null )
                itsOutput.close();
        }
        catch (Throwable x) {
            // ignore
        }
        finally {
            itsOutput = null;
        }
        try {
            openFile();
        }
        catch (Throwable x) {
            itIsStdout = true;
            itsOutput = System.out;
        }
        itsSize = 0;
    }
    
    
    private void openFile() throws IOException {
        long timestamp = System.currentTimeMillis();
        File logFile;
        // Candidate names use the current milliseconds, moving forward 1 ms on each collision.
        // After 100 existing names, it gives up with an IOException.
        for ( int ii = 0;
              true;
              ii++ ) {
            if ( ii >= 100 ) {
                throw new IOException( "Unable to open a new log file." );
            }
            String filename = itsBasename + timestamp + itsExt;
            logFile = new File( itsDir, filename );
            if ( ! logFile.exists() )
                break;
            timestamp++;
        }
        itsOutput = new FileOutputStream( logFile );
        /*
         * Get rid of excess files.
         */
        while ( itsOldLogFiles.size() >= NB_LOG_FILES ) {
            File oldest = (File) itsOldLogFiles.remove( itsOldLogFiles.size() - 1 );
            oldest.delete();
        }
        // The newest file goes first, matching the newest-first sort order, so the last entry is
        // always the next one to delete.
        itsOldLogFiles.add( 0, logFile );
    }
    
    
    /**
     * Used only for its side effect: it records each file name of the form basename, digits, ext
     * together with its parsed timestamp.
     */
    private final static class LogFilenameFilter implements FilenameFilter {
        
        final private ArrayList itsLogFiles = new ArrayList();
        
        final private String itsBasename;
        final private String itsExt;
        
        LogFilenameFilter( String basename, String ext ) {
            itsBasename = basename;
            // An empty extension becomes null, so everything after the basename is taken as the
            // timestamp.
            itsExt = ext.length() == 0 ? null : ext;
        }
        
        public boolean accept( File dir, String filename ) {
            if ( ! filename.startsWith( itsBasename ) )
                return false;
            String timestamp;
            if ( itsExt == null )
                timestamp = filename.substring( itsBasename.length() );
            else {
                // At least one character must sit between the basename and the extension. For
                // example, "app..log" is skipped.
                if ( filename.length() <= itsBasename.length() + itsExt.length() )
                    return false;
                if ( ! filename.endsWith( itsExt ) )
                    return false;
                timestamp = filename.substring( itsBasename.length(), filename.length() - itsExt.length() );
            }
            long ts;
            try {
                ts = Long.parseLong( timestamp );
            }
            catch (NumberFormatException x) {
                // Names whose middle part is not a valid long, such as "app.old.log", are not
                // collected and so are never pruned.
                return false;
            }
            itsLogFiles.add( new LogFile( dir, filename, ts ) );
            return false;
        }
    }
    
    
    private final static class LogFile implements Comparable {
        
        final private File itsFile;
        final private long itsTimestamp;
        
        LogFile( File dir, String filename, long timestamp ) {
            itsFile = new File( dir, filename );
            itsTimestamp = timestamp;
        }
        
        // newest first
        public int compareTo( Object o ) {
            // The result is the sign of the other timestamp minus this one, so larger, newer
            // timestamps sort first. Comparing 200 against 100 gives -1, which puts 200 earlier.
            long diff = ((LogFile) o).itsTimestamp - itsTimestamp;
            if ( diff == 0 )
                return 0;
            else if ( diff < 0 )
                return -1;
            else
                return 1;
        }
        
        public String toString() {
            return Long.toString( itsTimestamp ) + " -- " + itsFile;
        }
        
    }
    
    
}
