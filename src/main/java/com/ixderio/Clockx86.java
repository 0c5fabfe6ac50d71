/*
 * Frequency-based clock whose counter and frequency come from native methods, available after its
 * constructor loads the native library.
 */
package com.ixderio;

import java.io.IOException;

final class Clockx86 extends ClockFrequencyBased {

    protected Clockx86() throws IOException {
        Nativex86DLL.load();
        init(1000000);
    }

    protected native long _getFrequency();

    protected native long _getCounter();
}
