/*
 * Static facade over a pluggable high-resolution clock. The single ClockBase in TheClock starts as
 * a Loader, which on first use picks an implementation and replaces itself; after that, every
 * counter, elapsed and conversion call goes straight to the chosen clock. Counter values are in
 * implementation-specific units and only become real time through elapsed, convert or toString.
 * The string helpers express a duration in the largest unit that fits, with one truncated decimal.
 * The system clock's millisecond precision is decided once at class initialization, and test
 * benchmarks the clocks and checks that they neither drift apart nor run backwards.
 */
package com.ixderio;

import com.ixderio.sdk.Log;

public final class Clock {

    /**
     * Read once at class initialization from the system property of the same name, defaulting to
     * 500 when the property is unset or not a number.
     */
    public static final long SYSTEM_CLOCK_THRESHOLD =
        Long.getLong("com.ixderio.Clock.systemClockThreshold", 500);

    /**
     * Starts as the lazy Loader, so no concrete clock is created while Clock itself is
     * initializing. Loader.load reassigns this field, and from then on callers reach the chosen
     * implementation directly.
     */
    private static ClockBase TheClock = new Loader();
    /**
     * Computed by getClockPrecision during class initialization, which may busy-wait through 20
     * clock ticks. ClockFrequencyBased.init reads it through hasMillisPrecision when a
     * frequency-based clock is built.
     */
    private static final boolean itHasMillisPrecision = getClockPrecision();
    /**
     * Unit suffix used for the microsecond range of toStringFromMicro.
     */
    private static final String MICRO_SEC_STR = getMicroSecStr();

    private Clock() {
    }


    // These constants should not be changed, because we have the following
    // relationship: MICRO > MS > SEC > MIN.

    // minutes
    public static final int MIN = 0;

    // seconds
    public static final int SEC = 1;

    // milliseconds
    public static final int MS = 2;

    // microseconds
    public static final int MICRO = 3;

    /**
     * The value is in the chosen implementation's own units (milliseconds for ClockDefault,
     * nanoseconds for Clock15), so only differences passed to elapsed, convert or toString carry
     * meaning.
     */
    public static final long getCounter() {
        return TheClock._getCounter();
    }

    public static final long currentTimeMillis() {
        return TheClock._currentTimeMillis();
    }

    public static final boolean hasMillisPrecision() {
        return itHasMillisPrecision;
    }

    /**
     * Returns the counter difference since theCounter, still in counter units.
     */
    public static final long elapsed(long theCounter) {
        return TheClock._elapsed(theCounter);
    }

    /**
     * Elapsed counts are converted to theUnit with truncation; e.g., 2,999 microseconds elapsed,
     * asked for in MS, yields 2.
     */
    public static final long elapsed(long theResultFromGetCounter, int theUnit) {
        return convert(elapsed(theResultFromGetCounter), theUnit);
    }

    /**
     * Converts time into the appropriate unit. The result is never rounded up.
     *
     * @param theTime The time in counter units.
     * @param theUnit The unit into which you want <tt>theTime</tt> to be converted to.
     */
    public static final long convert(long theTime, int theUnit) {
        // theUnit must be MIN, SEC, MS or MICRO; ClockBase._convert rejects any other value with
        // IllegalArgumentException.
        return TheClock._convert(theTime, theUnit);
    }

    /**
     * Converts the time into a string with the most suitable
     * representation of time. The result is never rounded up.
     *
     * <ul>
     * <li> &lt; 1us is displayed as ns
     * <li> &lt; 10ms is displayed as us
     * <li> &lt; 10 sec is displayed as ms
     * <li> &lt; 1 min is displayed as sec
     * <li> &lt; 1 hr is displayed as mins
     * <li> &lt; 1 day is displayed as hrs
     * <li> &gt;= 1 day is displayed as days
     * </ul>
     * @param theTime The time in counter units.
     */
    public static final String toString(long theTime) {
        long theMicroTime = TheClock._convertToMicro(theTime);
        // Below one microsecond the counts are first scaled by 1000, so the conversion yields
        // nanoseconds. E.g., with frequency 1,000,000,000 and unit 1,000,000, 500 counts give 0
        // micro, while 500,000 give 500, printed 500ns.
        if (theMicroTime == 0) {
            // Fake nano seconds.
            theMicroTime = TheClock._convertToMicro(theTime * 1000);
            return (new StringBuffer()).append(Long.toString(theMicroTime)).append("ns").toString();
        }

        // Any nonzero microsecond value, negative ones included, goes through the unit ladder
        // below.
        return toStringFromMicro(theMicroTime);
    }

    /**
     * Same as toString(long theTime), but take micro seconds as argument.
     */
    public static final String toStringFromMicro(long theTime) {
        // Less than 10ms
        if (theTime < 10000) {
            // Values under 10,000 microseconds, including negative ones, stay in microseconds;
            // e.g., 9,999 prints as 9999 with the micro suffix.
            return (new StringBuffer()).append(Long.toString(theTime)).append(MICRO_SEC_STR).toString();
        }

        long theMillis = theTime / 1000;
        // Less than 10s
        if (theMillis < (10*1000)) {
            // The single decimal is the truncated tenth of a millisecond; e.g., 12,345 micro gives
            // 12 and 3, printed 12.3ms. A zero tenth drops the point.
            long theAfterPoint = theTime % 1000 / 100;
            if (theAfterPoint == 0) {
                return (new StringBuffer()).append(Long.toString(theMillis)).append("ms").toString();
            } else {
                return (new StringBuffer()).append(Long.toString(theMillis))
                                           .append(".")
                                           .append(Long.toString(theAfterPoint))
                                           .append("ms")
                                           .toString();
            }
        }

        long theSecs = theMillis / 1000;
        // Less than 1 minute
        if (theSecs < 60) {
            // E.g., 45,678,000 micro is 45,678 ms, giving 45 and 6, printed 45.6sec.
            long theAfterPoint = theMillis % 1000 / 100;
            if (theAfterPoint == 0) {
                return (new StringBuffer()).append(Long.toString(theSecs)).append("sec").toString();
            } else {
                return (new StringBuffer()).append(Long.toString(theSecs))
                                           .append(".")
                                           .append(Long.toString(theAfterPoint))
                                           .append("sec")
                                           .toString();
            }
        }

        long theMins = theSecs / 60;
        // Less than 1 hour -- represented in minutes
        if (theMins < 60) {
            // Tenths of a minute are the leftover seconds divided by 6; e.g., 150 s gives 2 and 5,
            // printed 2.5min.
            long theAfterPoint = theSecs % 60 / 6;
            if (theAfterPoint == 0) {
                return (new StringBuffer()).append(Long.toString(theMins)).append("min").toString();
            } else {
                return (new StringBuffer()).append(Long.toString(theMins))
                                           .append(".")
                                           .append(Long.toString(theAfterPoint))
                                           .append("min")
                                           .toString();
            }
        }

        long theHours = theMins / 60;
        // Less than 1 day -- represented in hours
        if (theHours < 24) {
            // Tenths of an hour are the leftover minutes divided by 6; e.g., 135 min gives 2 and
            // 15/6 = 2, printed 2.2hrs.
            long theAfterPoint = theMins % 60 / 6;
            if (theAfterPoint == 0) {
                return (new StringBuffer()).append(Long.toString(theHours)).append("hrs").toString();
            } else {
                return (new StringBuffer()).append(Long.toString(theHours))
                                           .append(".")
                                           .append(Long.toString(theAfterPoint))
                                           .append("hrs")
                                           .toString();
            }
        }

        // Represented in days
        long theDays = theHours / 24;
        // Tenths of a day are the leftover hours times 10 divided by 24, truncated; e.g., 36 h
        // prints 1.5day and 47 h prints 1.9day. No larger unit exists, so long spans keep counting
        // days.
        long theAfterPoint = theHours % 24 * 10 / 24;
        if (theAfterPoint == 0) {
            return (new StringBuffer()).append(Long.toString(theDays)).append("day").toString();
        } else {
            return (new StringBuffer()).append(Long.toString(theDays))
                                       .append(".")
                                       .append(Long.toString(theAfterPoint))
                                       .append("day")
                                       .toString();
        }
    }

    /**
     * Same as toString(long theTime), but take milli seconds as argument.
     */
    public static final String toStringFromMillis(long theTime) {
        // Scales milliseconds to microseconds and reuses the same unit ladder; e.g., 25,500 ms
        // becomes 25,500,000 micro and prints 25.5sec, while 2,500 ms stays under 10 s and prints
        // 2500ms.
        return toStringFromMicro(theTime * 1000);
    }

    /**
     * Converts the time into a string representation in milliseconds.
     *
     * @param theTime  the time in counter units
     */
    public static final String toStringMs(long theTime) {
        // Always milliseconds with one truncated decimal, whatever the size; e.g., 2,345
        // microseconds prints 2.3ms and 90,000,000 prints 90000ms.
        long theMicro = TheClock._convert(theTime, MICRO);
        long theMs = theMicro / 1000;
        long theAfterPoint = theMicro % 1000 / 100;
        if (theAfterPoint == 0) {
            return (new StringBuffer()).append(Long.toString(theMs)).append("ms").toString();
        } else {
            return (new StringBuffer()).append(Long.toString(theMs))
                                       .append(".")
                                       .append(Long.toString(theAfterPoint))
                                       .append("ms")
                                       .toString();
        }
    }

    /**
     * Converts the milli seconds into a string in the appropriate unit. The
     * result is never rounded up.
     *
     * @param theTime The time in milli seconds.
     */
    public static final String millisToString(long theTime) {
        // Unlike toStringFromMillis, this has only three units and no microsecond range. Under
        // 1,000 stays in ms, under a minute in sec, and everything else in minutes, so two hours
        // prints 120min.
        if (theTime < 1000) {
            return (new StringBuffer()).append(Long.toString(theTime)).append("ms").toString();
        }

        long theSecs = theTime / 1000;
        if (theSecs < 60) {
            // E.g., 1,500 ms gives 1 and 5, printed 1.5sec.
            long theAfterPoint = theTime % 1000 / 100;
            if (theAfterPoint == 0) {
                return (new StringBuffer()).append(Long.toString(theSecs)).append("sec").toString();
            } else {
                return (new StringBuffer()).append(Long.toString(theSecs))
                                           .append(".")
                                           .append(Long.toString(theAfterPoint))
                                           .append("sec")
                                           .toString();
            }
        }

        // E.g., 90,000 ms is 90 s, giving 1 minute and 30/6 = 5, printed 1.5min.
        long theMins = theSecs / 60;
        // Represented in minutes
        long theAfterPoint = theSecs % 60 / 6;
        if (theAfterPoint == 0) {
            return (new StringBuffer()).append(Long.toString(theMins)).append("min").toString();
        } else {
            return (new StringBuffer()).append(Long.toString(theMins))
                                       .append(".")
                                       .append(Long.toString(theAfterPoint))
                                       .append("min")
                                       .toString();
        }
    }

    private static boolean getClockPrecision() {
        String thePropName = "com.ixderio.Clock.millisPrecision";
        String theProp     = System.getProperty(thePropName);
        // A set property wins over measuring. Boolean.valueOf treats only "true", in any case, as
        // true, so any other text yields false, and neither the measurement nor the info log runs.
        if (theProp != null) {
            try {
                return (Boolean.valueOf(theProp)).booleanValue();
            } catch (Throwable theThrowable) {
                Log.WARNING.log(
                    (new StringBuffer())
                        .append("'").append(theProp).append("' is an invalid ")
                        .append("value for '")
                        .append(thePropName).append("'.")
                        .toString()
                );
            }
        }

        // The clock is measured only when the property is unset, and the result is logged at info
        // level.
        boolean aHasPrecision = doGetClockPrecision();
        String aHasWord = (aHasPrecision) ? "has" : "does not have";
        Log.INFO.log("System.currentTimeMillis() ", aHasWord, " milliseconds precision.");
        return aHasPrecision;
    }

    /**
     * Watches 20 consecutive changes of System.currentTimeMillis and reports precision only if
     * each step is exactly 1 ms; a clock that ticks every 10 ms fails at the first step. The inner
     * loop spins until the value changes, so a passing run takes at least about 20 ms.
     */
    private static boolean doGetClockPrecision() {
        long old_ms = System.currentTimeMillis();
        for (int i = 0; i < 20; ++i) {
            long cur_ms;
            long delta_ms;
            for (;;) {
                cur_ms = System.currentTimeMillis();

                delta_ms = cur_ms - old_ms;

                // The clock went backwards: start over from the new value.
                if (delta_ms < 0) {
                    old_ms = cur_ms;
                    continue;
                }

                if (delta_ms != 0) {
                    break;
                }
            }
            // Any step other than 1 ms ends the check with false. That includes a coarse tick, or
            // the thread being descheduled for more than a millisecond between reads.
            if (delta_ms != 1) {
                return false;
            }
            old_ms = cur_ms;
        }

        return true;
    }

    private static String getMicroSecStr() {
        // If the decoding throws, the ASCII text below is used instead.
        try {
            return new String(new byte[] { (byte) 0xC2, (byte) 0xB5, 's' }, // micro in UTF-8
                              // encoding.
                              "UTF-8");
        } catch (Throwable e) { }

        return "microsec"; // Fallback - US-ASCII
    }

    /*
     * Loads a ClockBase implementation on demand.
     */
    static class Loader extends ClockBase {

        /**
         * Each method loads on first use and then forwards to the replaced TheClock. All of them
         * are synchronized on this Loader, so only one thread runs the selection at a time.
         */
        protected synchronized long _getCounter() {
            load();
            return TheClock._getCounter();
        }

        protected synchronized long _elapsed(long theCounter) {
            load();
            return TheClock._elapsed(theCounter);
        }

        protected synchronized long _convertToMicro(long theTime) {
            load();
            return TheClock._convertToMicro(theTime);
        }

        protected synchronized long _convert(long theTime, int theUnit) {
            load();
            return TheClock._convert(theTime, theUnit);
        }

        protected synchronized long _currentTimeMillis() {
            load();
            return TheClock._currentTimeMillis();
        }

        /**
         * The order of preference is: the class named by com.ixderio.Clock.preferred, then
         * Clock142, Clock15, the per-architecture native clock on Windows, and finally
         * ClockDefault. Any failure while creating one moves on to the next, and ClockDefault
         * always succeeds.
         */
        protected void load() {
            // Once TheClock has been replaced this check fails, so threads that still reach the
            // Loader only forward.
            if (TheClock instanceof Loader) {
                ClockBase aClock = null;
                String aClockName = System.getProperty("com.ixderio.Clock.preferred");
                if (aClockName != null) {
                    try {
                        // Throwable is caught so that a missing class, a linkage or native-library
                        // error, a failing constructor, or a class that is not a ClockBase all
                        // fall through to the next candidate.
                        aClock = (ClockBase) Class.forName(aClockName).newInstance();
                    } catch (Throwable ignore) {
                    }
                }

                if (aClock == null) {
                    try {
                        aClock = (ClockBase) Class.forName("com.ixderio.Clock142").newInstance();
                    } catch (Throwable ignore) {
                    }
                }

                if (aClock == null) {
                    try {
                        aClock = (ClockBase) Class.forName("com.ixderio.Clock15").newInstance();
                    } catch (Throwable ignore) {
                    }
                }

                // The class name appends os.arch; e.g., x86 selects Clockx86, whose constructor
                // loads the native library.
                if (aClock == null && GeneralUtil.runningOnWindows()) {
                    try {
                        String arch = System.getProperty("os.arch");
                        aClock = (ClockBase) Class.forName("com.ixderio.Clock" + arch).newInstance();
                    } catch (Throwable ignore) {
                    }
                }

                if (aClock == null) {
                    aClock = new ClockDefault();
                }

                Log.DEBUG.log("Clock implementation used is " + aClock.getClass().getName());

                // Assigned only after the choice is final. From here on, every public Clock method
                // calls the chosen clock without taking Loader's lock.
                TheClock = aClock;
            }
        }
    }

    /**
     * Benchmark and consistency check. theArgs[0] is the iteration count, theArgs[1] the sleep in
     * milliseconds between checks, and an optional theArgs[2] the largest advance allowed per
     * check, defaulting to sleep plus 20.
     */
    public static void test(String[] theArgs) throws Exception {
        // A first pass of 100 calls on each path warms it up before the timed runs below.
        test_real_clock(100);
        test_our_clock(100);
        test_our_clock_getcounter(100);
        test_our_clockx86_getcounter(100);
        test_our_clock142_getcounter(100);

        int aCount = Integer.parseInt(theArgs[0]);

        long aStart = getCounter();
        test_real_clock(aCount);
        printResults("Real clock took ", aStart, aCount);

        aStart = getCounter();
        test_our_clock(aCount);
        printResults("Our clock took ", aStart, aCount);

        aStart = getCounter();
        test_our_clock_getcounter(aCount);
        printResults("Our clock.getCounter took ", aStart, aCount);

        aStart = getCounter();
        test_our_clockx86_getcounter(aCount);
        printResults("Our clockx86.getCounter took ", aStart, aCount);

        aStart = getCounter();
        test_our_clock142_getcounter(aCount);
        printResults("Our clock142.getCounter took ", aStart, aCount);

        // Prints the system reading and this clock's reading side by side five times, for a visual
        // comparison.
        for (int i = 0; i < 5; i++) {
            long aReal = System.currentTimeMillis();
            long aOur = currentTimeMillis();
            System.out.println(Long.toString(aReal) + " " + Long.toString(aOur));
        }

        //
        // Check whether the clock goes backward or not.
        //
        ClockFrequencyBased ourClock = (ClockFrequencyBased) TheClock;

        long count = Long.parseLong(theArgs[0]);
        long sleep = Long.parseLong(theArgs[1]);
        long maxTimeChange;
        if (theArgs.length > 2) {
            maxTimeChange = Long.parseLong(theArgs[2]);
        }
        else {
            maxTimeChange = sleep + 20;
        }

        // Baselines for the drift loop. Each passing iteration moves them forward, so every check
        // covers a single sleep interval.
        long realBefore = System.currentTimeMillis();
        long ourBefore  = currentTimeMillis();
        long freq       = ourClock._getFrequency();

        System.out.println("Testing whether clock goes back in time.");
        System.out.println(
            (new StringBuffer())
                .append("Sleeping ")
                .append(sleep)
                .append(" milliseconds between each iteration.")
                .toString()
        );
        System.out.println(
            (new StringBuffer())
                .append("Frequency is ")
                .append(freq)
                .toString()
        );

        long realAfter;
        long ourAfter;
        long realDiff;
        long ourDiff;
        boolean realBack;
        boolean ourBack;

        // Runs count iterations. The first time either clock goes backwards, or advances more than
        // maxTimeChange since the previous check, both readings and the frequency change are
        // printed and an exception is thrown. E.g., sleep 100 with no third argument allows up to
        // 120 ms per check.
        while (count-- != 0) {
            System.out.println(
                (new StringBuffer())
                    .append("Count = ")
                    .append(count)
                    .toString()
            );
            Thread.sleep(sleep);

            realAfter = System.currentTimeMillis();
            ourAfter  = currentTimeMillis();
            realDiff  = realAfter - realBefore;
            ourDiff   = ourAfter - ourBefore;
            realBack  = realDiff < 0;
            ourBack   = ourDiff < 0;

            if (realBack || ourBack) {
                System.out.println();

                // Report error.
                if (realBack && ourBack)
                    System.out.println("Both clocks went backwards");
                else
                if (realBack)
                    System.out.println("System clock went backwards");
                else
                    System.out.println("Our clock went backwards");

                System.out.print("\tSystem: ");
                printDiff(realBefore, realAfter, realDiff);
                System.out.print("\tOurs: ");
                printDiff(ourBefore, ourAfter, ourDiff);
                printFreq(ourClock, freq);
                throw new Exception("System clock or our clock is out of sync");
            }

            boolean realTooFar = (realDiff > maxTimeChange);
            boolean ourTooFar  = (ourDiff > maxTimeChange);

            if (!realTooFar && !ourTooFar) {
                // A gap of more than 50 ms between the two clocks is only reported, not treated as
                // a failure.
                if (Math.abs(realAfter - ourAfter) > 50) {
                    System.out.println("Clocks are off : " +
                        realAfter + " <--> " + ourAfter + " (" +
                        (realAfter - ourAfter) + ")");
                }
                realBefore = realAfter;
                ourBefore  = ourAfter;
                System.out.print('.');
                continue;
            }

            System.out.println();

            // Report error.
            if (realTooFar && ourTooFar)
                System.out.println("Both clocks got ahead");
            else
            if (realTooFar)
                System.out.println("System clock got ahead");
            else
                System.out.println("Our clock got ahead");

            System.out.print("\tSystem: ");
            printDiff(realBefore, realAfter, realDiff);
            System.out.print("\tOurs: ");
            printDiff(ourBefore, ourAfter, ourDiff);
            printFreq(ourClock, freq);
            throw new Exception("System clock or our clock is out of sync");
        }
    }

    private static void printDiff(long first, long second, long diff) {
        System.out.print(first);
        System.out.print(' ');
        System.out.print(second);
        System.out.print(' ');
        System.out.print(diff);
        System.out.println();
    }

    /**
     * Prints the frequency captured at the start next to the current one, which shows any
     * recalibration made by _currentTimeMillis.
     */
    private static long printFreq(ClockFrequencyBased ourClock, long freq) {
        long newFreq = ourClock._getFrequency();
        System.out.print("\tFrequency: ");
        System.out.print(freq);
        System.out.print(" --> ");
        System.out.println(newFreq);

        return newFreq;
    }

    private static void printResults(String thePrefix, long theStart, int theCount) {
        long aTotal = elapsed(theStart);
        // theCount must be nonzero because it divides the total; the per-call figure is truncated
        // counter units formatted by toString.
        long aSingle = aTotal / theCount;

        System.out.println((new StringBuffer())
                               .append(thePrefix)
                               .append(toString(aTotal))
                               .append(" (")
                               .append(toString(aSingle))
                               .append(" per call).")
                               .toString());
    }

    /**
     * These loops call each source theCount times and discard the results, so the timing in test
     * covers only the call cost.
     */
    private static void test_real_clock(int theCount) {
        for (int i = 0; i < theCount; i++) {
            System.currentTimeMillis();
        }
    }

    private static void test_our_clock(int theCount) {
        for (int i = 0; i < theCount; i++) {
            currentTimeMillis();
        }
    }

    private static void test_our_clock_getcounter(int theCount) {
        for (int i = 0; i < theCount; i++) {
            getCounter();
        }
    }

    private static void test_our_clockx86_getcounter(int theCount) throws Exception {
        // Built by reflection apart from Loader's choice, so this always times Clockx86 itself.
        // Any failure to create it, such as the native library not loading, propagates out of
        // test.
        ClockBase c = (ClockBase) Class.forName("com.ixderio.Clockx86").newInstance();

        for (int i = 0; i < theCount; i++) {
            c._getCounter();
        }
    }

    private static void test_our_clock142_getcounter(int theCount) throws Exception {
        // Likewise always times Clock142 regardless of the loaded clock, and any creation failure
        // propagates out of test.
        ClockBase c = (ClockBase) Class.forName("com.ixderio.Clock142").newInstance();

        for (int i = 0; i < theCount; i++) {
            c._getCounter();
        }
    }
}
