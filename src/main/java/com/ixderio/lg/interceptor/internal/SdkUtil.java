/*
 * Looks up environment variables and decompresses gzip content. getEnv records unset variables
 * with a sentinel in a synchronized map, so later lookups of those names return null without
 * calling doGetEnv. doGetEnv expands the variable through cmd on Windows and reads System.getenv
 * elsewhere. Any failure counts as unset.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.io.ChunkByteArrayOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

 /**
  * Internal helpers for environment lookup and content decompression.
  */
@SuppressWarnings("unchecked")
public class SdkUtil {

  /**
   * A sentinel marks unset variables, because a stored null could not be told apart from a name
   * that was never looked up.
   */
  private static final Object NULL_VALUE = new Object();
  private static final Map itsEnv = Collections.synchronizedMap(new HashMap());

  /**
   * Return an environment variable
   */
  public static String getEnv(String env) {
    if (itsEnv.get(env) == NULL_VALUE) {
      return null;
    }

    String val = doGetEnv(env);
    if (val == null) {
      itsEnv.put(env, NULL_VALUE);
    } else {
      itsEnv.put(env, val);
    }
    return val;
  }

  private static String doGetEnv(final String env) {
    try {
      String val;
      // On Windows, cmd expands %NAME%; when the variable is unset, echo prints the %NAME% text
      // back unchanged, and that is mapped to null.
      if (GeneralUtil.runningOnWindows()) {
        String keyVal = new StringBuffer().append("%").append(env).append("%").toString();
        Process process = Runtime.getRuntime().exec(new StringBuffer().append("cmd /c echo ").append(keyVal).toString());
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        val = output.readLine().trim();

        if (val.equals(keyVal)) {
          val = null;
        }
      } else {
        val = System.getenv(env);

        // An empty value is treated as an unset variable.
        if ((val != null) && (val.length() == 0)) {
          val = null;
        }
      }

      return val;
    } catch (Exception e) {
      return null;
    }
  }

  private static final String ENCODING_GZIP = "gzip";

  public static byte[] decompress(byte[] bytes, String contEncoding) throws IOException {
    if (bytes == null) {
      return null;
    }
    if (contEncoding == null) {
      return bytes;
    }
    // Only the exact string "gzip" is decompressed; any other encoding returns the bytes
    // unchanged.
    if (ENCODING_GZIP.equals(contEncoding)) {
      return gunzip(bytes);
    }
    return bytes;
  }

  private static byte[] gunzip(byte[] gzipBytes) throws IOException {
    if (gzipBytes == null) {
      return null;
    }
    // An empty array is returned as it is, because GZIPInputStream would throw on the missing
    // header.
    if (gzipBytes.length == 0) {
      return gzipBytes;
    }

    GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(gzipBytes));
    ChunkByteArrayOutputStream bout = new ChunkByteArrayOutputStream();

    byte[] buf = new byte[2048];
    int bytesRead = gin.read(buf);
    // read returns -1 at end of stream, which ends the loop; the chunks gathered so far are joined
    // by toByteArray.
    while (bytesRead > 0) {
      bout.write(buf, 0, bytesRead);
      bytesRead = gin.read(buf);
    }
    gin.close();
    return bout.toByteArray();
  }
}
