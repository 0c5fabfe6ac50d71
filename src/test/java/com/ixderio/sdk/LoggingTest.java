/*
 * Checks that the rollover print stream opens a second file once enough bytes are written, and
 * that the level "warning" lets only ERROR and WARNING log.
 */
package com.ixderio.sdk;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class LoggingTest {

    @Test
    public void rolloverStartsANewFileOnceTheSizeIsPassed() throws Exception {
        File dir = Files.createTempDirectory( "logs" ).toFile();
        PrintStream ps = RolloverOutputStream.createPrintStream( new PrintStream( new java.io.ByteArrayOutputStream() ),
                                                                 new File( dir, "app.log" ) );
        byte[] line = new byte[1024];
        ps.write( line, 0, line.length );
        // After 1 KiB, only the first file exists.
        assertEquals( 1, dir.list().length );
        // 1024 more writes of 1 KiB add 1 MiB, which the test expects to pass the rollover size.
        for ( int ii = 0; ii < 1024; ii++ )
            ps.write( line, 0, line.length );
        ps.close();
        assertEquals( 2, dir.list().length );
    }

    @Test
    public void loggerWritesAtAndAboveItsLevelOnly() {
        try {
            Logger.setLogLevel( "warning" );
            assertTrue( Log.ERROR.canLog() );
            assertTrue( Log.WARNING.canLog() );
            assertFalse( Log.INFO.canLog() );
            assertFalse( Log.DEBUG.canLog() );
        }
        finally {
            // Set back to null in finally, whatever the assertions do, so later tests don't run at
            // "warning".
            Logger.setLogLevel( null );
        }
    }
}
