package com.ixderio;

import java.io.File;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.StringTokenizer;

/**
 * Static entry point for temp directories and the system directory; platform-specific work goes
 * through the singleton TheOS, which starts as a Loader and replaces itself on first use.
 */
public class OS {

  public static final String PREFIX_DEFAULT = "ixderio";
  
  private static OS TheOS = new Loader();
  
  private static File itsClassTempDir;

  static {
    // The servlet container temp dir wins if it exists, is a directory and accepts a new file;
    // otherwise fall back to the JVM default temp location, and to "." if even that fails.
    String tempDirPath;
    try {
      tempDirPath = System.getProperty("javax.servlet.context.tempdir");
      if (tempDirPath != null && tempDirPath.length() > 0) {
        File tmp = new File(tempDirPath);
        if (tmp.exists() && tmp.isDirectory()
            && hasPermissions(tmp)) {
        } else {
          tempDirPath = null;
        }
      } else {
        tempDirPath = null;
      }
    } catch (Throwable thr) {
      tempDirPath = null;
    }
    
    try {
      if (tempDirPath == null) {
        // The probe file is created only to learn the parent directory of default temp files, then
        // deleted at once.
        File tf = File.createTempFile("prefix", "suffix");
        if (tf != null) {
          tf.delete();
          tempDirPath = tf.getParentFile().getAbsolutePath();
        }
      }
    } catch (Throwable thr) {
      tempDirPath = ".";
    }
    itsClassTempDir = new File(tempDirPath);
  }
  /**
   * Declared after the static block, so this initializer runs after it; it must not be moved into
   * or depend on the block's work.
   */
  private static boolean isClassProductTempdirSet = false;
  
  /**
   * Takes effect at most once per class load; a null or empty product is ignored, and a directory
   * that fails hasPermissions leaves the current temp dir in place.
   */
  public static void setProductTempdir(String product) {
    if (isClassProductTempdirSet) {
      return;
    }
    if (product == null || product.length() == 0) {
      return;
    }
    String tempDirPath = getTempDirPath()+File.separatorChar+product;
    File td = new File(tempDirPath);
    // An existing product directory is emptied of its contents, not removed, so stale files from
    // earlier runs are cleared.
    if (td.exists()) {
      deleteDir(td);
    } else {
      td.mkdirs();
    }
    if (hasPermissions(td)) {
      itsClassTempDir = td;
      isClassProductTempdirSet = true;
    }
  }
  
  public static final String getSystemDir() {
    return TheOS._getSystemDir();
  }

  public static final File getTempDir() {
    return itsClassTempDir;
  }
  public static final String getTempDirPath() {
    if (itsClassTempDir == null) {
      return null;
    }
    return itsClassTempDir.getAbsolutePath();
  }

  public static File createTempFile(String pref, String suff) throws IOException {
    return createTempFile(pref, suff, null);
  }
  
  /**
   * Prefixes shorter than three characters are replaced because File.createTempFile rejects them;
   * a null suffix becomes ".tmp" and a null dir the class temp dir.
   */
  public static File createTempFile(String pref, String suff, File dir) throws IOException {
    if (pref == null || pref.length() < 3) {
      pref = PREFIX_DEFAULT;
    }
    if (suff == null) {
      suff = ".tmp";
    }
    if (dir == null) {
      dir = getTempDir();
    }
    // A failure in the chosen directory is swallowed so the fallbacks below get a chance; only the
    // last attempts let IOException escape.
    try {
      File tf = File.createTempFile(pref, suff, dir);
      if (tf != null && tf.exists()) {
        return tf;
      }
    } catch (IOException ioe) {}
    // If dir is really a file, or cannot be created as a directory, use the JVM default temp
    // location.
    if (dir.exists()) {
      if (dir.isFile()) {
        return File.createTempFile(pref, suff);
      }
    } else {
      dir.mkdirs();
      if (!dir.exists() || !dir.isDirectory()) {
        return File.createTempFile(pref, suff);
      }
    }
    File tf = File.createTempFile(pref, suff, dir);
    if (tf != null && tf.exists()) {
      return tf;
    } else {
      return File.createTempFile(pref, suff);
    }
  }

  public static void deleteOnExit(File f) {
    f.deleteOnExit();
  }
  public static void deleteDir(File dir) {
    // Using TheOS allows us to delegate this function to a native implementation when necessary.
    TheOS._deleteDir(dir);
  }
  
  public static boolean hasPermissions(String path) {
    return hasPermissions(new File(path));
  }
  /**
   * Returns true only if a file can actually be created in dir; the probe file is always deleted
   * in finally.
   */
  public static boolean hasPermissions(File dir) {
    if (!dir.exists()) {
      return false;
    }
    if (!dir.isDirectory()) {
      return false;
    }
    File tst = null;
    try {
      tst = File.createTempFile("ixderio", "test", dir);
      return true;
    } catch (Throwable thr) {
      return false;
    } finally {
      if (tst != null) {
        tst.delete();
      }
    }
  }
  
  // -- Protected implementations ----------------------------------------------------------------
  // OS delegates its platform-specific calls to its singleton instance. This allows common platforms
  // like Unix to have very simple implementations, while more complex platforms like Windows can
  // rely on a more sophisticated implementation that handles things in ways specific to that
  // platform.

  protected OS() {}
  protected OS(String systemdir) {
    itsSystemDir = systemdir;
  }
  
  protected String _getSystemDir() {
    return itsSystemDir;
  }
  
  /**
   * Removes everything below dir but not dir itself; listFiles returning null, such as for an
   * unreadable path, counts as no children.
   */
  protected void _deleteDir(File dir) {
    File [] children = dir.listFiles();
    int len;
    if (children == null) {
      len = 0;
    } else {
      len = children.length;
    }
    for (int i = 0; i < len; i++) {
      File ch = children[i];
      if (ch.isDirectory()) {
        // Recurses through the static deleteDir so nested directories also go through the current
        // TheOS.
        deleteDir(ch);
      }
      ch.delete();
    }
  }
  private  String itsSystemDir;

  // -- Dynamic OS platform selection logic ------------------------------------------------------
  
  private static String findSystem32() {
    String libPath = System.getProperty("java.library.path");
    if (libPath == null) {
      return null;
    }
    // Splits on ";" only, the Windows path separator, because this search is used on Windows
    // alone.
    StringTokenizer tok = new StringTokenizer(libPath,";");
    while (tok.hasMoreTokens()) {
      String path = tok.nextToken();
      File lb = new File(path+File.separatorChar+"kernel32.dll");
      try {
        if (lb.exists()) {
          return path;
        }
      } catch (AccessControlException ace) {}
    }
    return null;
  }
  
  // Platform loader class, main entry-point into the class. Used by singleton 'TheOS' to lazily
  // load the necessary OS-specific subclass when needed.
  static class Loader extends OS {
    
    /**
     * Synchronized so concurrent first calls load once; after load TheOS is no longer this Loader,
     * so the second call goes to the real implementation.
     */
    protected synchronized String _getSystemDir() {
      load();
      return TheOS._getSystemDir();
    }
    
    protected void load() {
      // Guards against loading twice once TheOS has been replaced.
      if (!(TheOS instanceof Loader)) {
        return;
      }
      String sysDir = "/var/opt/ixderio";
      try {
        if (GeneralUtil.runningOnWindows()) {
          sysDir = findSystem32();
          if (sysDir == null) {
            // We do dynamic loading for the Native class to prevent VerifyErrors when using
            // this class on non-Windows systems where the class can't be binded due to
            // missing native implementations.
            sysDir = "C:\\";
            String os = System.getProperty("os.arch");
            // The class name comes from os.arch, for example "x86" gives OSx86; any failure is
            // caught below and falls back to "C:\\".
            TheOS = (OS) Class.forName("com.ixderio.OS" + os).newInstance();
          } else {
            TheOS = new OS(sysDir);
          }
        } else {
          TheOS = new OS(sysDir);
        }
      } catch (Throwable thr) {
        // Without a usable native implementation, fall back to the plain implementation.
        TheOS = new OS(sysDir);
      }
    }
  }
  
}
