package com.ixderio;

import java.io.IOException;

/**
 * Windows implementation whose system directory comes from native code.
 */
public final class OSx86 extends OS {
  
  /**
   * Construction throws if the native library cannot load, which makes the Loader fall back.
   */
  protected OSx86() throws IOException {
    super();
    // Load the native implementations; fails if they cannot be loaded.
    Nativex86DLL.load();
  }

  protected native String _getSystemDir();
 
}
