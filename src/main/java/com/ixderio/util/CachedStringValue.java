package com.ixderio.util;

import com.ixderio.sdk.Log;

/**
 * This class is responsible for implementing caching of various string
 * values for varying periods of time.  It should be subclassed and
 * provided a local implementation of the abstract
 * method <code>refreshValue()</code> to construct the cached value.
 * <p>
 * Only one requestor at a time refreshes the value.  All other requestors
 * do not wait for the refresh to complete; they receive whatever value is
 * currently cached.
 */
public abstract class CachedStringValue
{
    /** The value being cached */
    private volatile String itsValue;

    /** <CODE>true</CODE> while the value is being reconstructed */
    private boolean itIsRefreshing;

    /** The last time the value was constructed; initially zero */
    private long itsLastRefresh;

    /** <CODE>true</CODE> if the last refresh missed  */
    private volatile boolean itsLastRefreshMissed;

    /** The last exception thrown */
    private volatile Throwable itsLastException;

    /** The refresh rate in milliseconds for constructing the value after a successful refresh */
    private final long itsRefreshRate;

    /** The refresh rate in milliseconds for constructing the value after a missed refresh */
    private final long itsMissRefreshRate;

    /** The name of the cached value for logging */
    private final String itsName;

    //------------------------------
    // CONSTRUCTORS
    //------------------------------

    /**
     * Creates a <CODE>CachedStringValue</CODE> that has the same
     * refresh rate for successful and failed attempts to reconstruct the chached value.
     * @param aRefreshRate the time between refreshes in milliseconds
     */
    public CachedStringValue(long aRefreshRate)
    {
        this(aRefreshRate, aRefreshRate);
    }
    /**
     * Creates a named <CODE>CachedStringValue</CODE> that has the
     * same refresh rate for successful and failed attempts to reconstruct
     * the chached value.
     * @param aRefreshRate the time between refreshes in milliseconds
     * @param  aName The name of the cahced value for logging
     */
    public CachedStringValue(long aRefreshRate, String aName)
    {
        this(aRefreshRate, aRefreshRate, aName);
    }
    /**
     * Creates a <CODE>CachedStringValue</CODE> that refreshes its value at different
     * rates depending upon whether the last attempt was a success or failure.
     * @param aRefreshRate the time between refreshes in milliseconds after a
     *      successful construction
     * @param aMissRefreshRate time between refreshes in milliseconds after a
     *      failed construction
     */
    public CachedStringValue(long aRefreshRate, long aMissRefreshRate)
    {
        this(aRefreshRate, aMissRefreshRate, null);
    }
    /**
     * Creates a <CODE>CachedStringValue</CODE> that refreshes its value at different
     * rates depending upon whether the last attempt was a success or failure.
     * @param aRefreshRate the time between refreshes in milliseconds after a
     *      successful construction
     * @param aMissRefreshRate time between refreshes in milliseconds after a
     *      failed construction
     * @param  aName The name of the cahced value for logging
     */
    public CachedStringValue(long aRefreshRate, long aMissRefreshRate, String aName)
    {
        itsRefreshRate = aRefreshRate;
        itsMissRefreshRate = aMissRefreshRate;
        itsName = aName;
    }


    /**
     * Returns whatever value is stored in this cache as determined by
     * the result of the last refresh.
     * @return the cached value
     */
    public String getValue()
    {
        // see what was done the last time the value was constructed
        long now = System.currentTimeMillis();
        // Sampled once, outside the lock, so the check inside the synchronized block can tell
        // whether another thread finished a refresh in between.
        long last = itsLastRefresh;

        // The absolute difference means a clock set backwards still counts as elapsed time, so a
        // refresh is not postponed until the clock catches up.
        long elapsed = Math.abs(now - last);
        boolean needRefresh;
        if (itsLastRefreshMissed) {
            // After a miss the shorter or longer miss rate applies; with a miss rate of 1000 and a
            // refresh rate of 60000, a failure is retried after one second instead of one minute.
            needRefresh = (elapsed > itsMissRefreshRate);

        } else {
            needRefresh = (elapsed > itsRefreshRate);
        }

        // if we don't need a refresh, return the current value
        if (!needRefresh) {
            // This fast path reads the fields without locking, so a caller may see a value that is
            // one refresh old.
            return  itsValue;
        }

        synchronized (this) {
            // Callers that lose the race do not block; they get the current value, which is null
            // until the first refresh completes.
            if (itIsRefreshing) {
                return  itsValue;
            }

            // if the last refresh time changed since we read it,
            // then someone else must already have refreshed it.
            if (last != itsLastRefresh) {
                return  itsValue;
            }

            // know that we are the lucky winner, so we'll tell others who
            // check that need a refresh that they'll have to wait a little longer
            itIsRefreshing = true;
        }

        // at this point we are free to construct the value
        String value;

        // This is the code that is designed to generate a new value.  If it
        // throws, fall back on refreshValue(Throwable)
        try {
            // Runs outside the lock, so a slow refreshValue() never blocks other readers.
            value = refreshValue();

            itsLastException  = null;
            itsLastRefreshMissed = false;

        } catch (Throwable aFailure) {

            itsLastException = aFailure;
            itsLastRefreshMissed = true;

            // The fallback's result replaces the cached value; if it throws too, the warning is
            // logged and the old value is kept.
            try {
                value = refreshValue(aFailure);

            } catch (Throwable aFailToRefreshValue) {
                // Log the fact that we can't refresh the value
                Log.WARNING.log(aFailToRefreshValue);
                // and leave the most recent value as it is in the cache.
                value = itsValue;
            }
        }

        itsValue = value;

        // The timestamp is the end of the refresh, so the next interval is counted from when
        // construction finished.
        last = System.currentTimeMillis();

        warnIfTooLengthy(now, last);

        // The timestamp and the flag are updated together under the lock so the check at the top
        // sees a consistent pair.
        synchronized (this) {
            itsLastRefresh = last;
            // If refreshValue(Throwable) throws an Error out of the logging path, this line is not
            // reached and the flag stays set.
            itIsRefreshing = false;
        }

        // finally return the value
        return  value;
    }

    public Throwable getLastException()
    {
        return itsLastException;
    }

    public String toString()
    {
        // Without a name the default Object form is used, so log messages carry the class and
        // identity hash.
        if (itsName == null) {
            return  super.toString();
        }
        else {
            return  itsName;
        }
    }

    //------------------------------
    // OVERIDE
    //------------------------------

    protected abstract String refreshValue() throws Exception;

    /**
     * Method which is called by <code>getValue()</code> in the case where the
     * <code>refreshValue()</code> method fails.  The value returned by this method
     * is assumed to be a value which has been returned in the past.
     * Subclasses can override this method to obtain and return a meaningful value
     * in the case where <code>refreshValue()</code> fails.
     * <p>
     * <b>Note:</b> Every refresh in which <code>refreshValue()</code> fails
     * causes this method to be called.
     *
     * @param   aFailure the Throwable object which is caught the last time
     *      <code>refreshValue()</code> was called.
     *
     * @return  The value to be returned by <code>getValue()</code>
     *      in the case where <code>refreshValue()</code> fails.  By default
     *      the current value which has been cached by this object will be
     *      returned.
     *
     * @throws  Exception  This implementation of <code>refreshValue(Throwable)</code>
     *     will never throw an exception, but subclasses are free to do so.  In the
     *     case that an excpetion is thrown by this method, that exception will be
     *     logged and the currently cached value will be returned by
     *     <code>getValue()</code>.
     */
    protected String refreshValue(Throwable aFailure) throws Exception
    {
        // Default fallback keeps the previously cached value; before any success this is null.
        return itsValue;
    }

    /**
     *  Logs a warning if the construction of a new value took more than
     *  5 seconds.  This method can be overridden for more patient cached
     *  values.
     */
    protected void warnIfTooLengthy(long aStartTime, long anEndTime)
    {
        long elapsed = Math.abs(anEndTime - aStartTime);
         // Threshold of 5000 ms; a refresh taking 6000 ms is logged, one taking 5000 ms is not.
         if (elapsed > (1000 * 5)) {

             StringBuffer b = new StringBuffer();
             b.append("It took ");
             b.append(elapsed);
             b.append("ms to refresh ");
             b.append(this.toString());
             b.append(" to value \"");
             // Reads the field, which getValue() has already set to the new value before this
             // call.
             b.append(itsValue);
             b.append("\".");
             Log.WARNING.log(b.toString());
         }
    }

    /**
     *  Returns the current value as last cached.   The value returned can no longer
     *  be considered valid, or at the very worst, it could be <CODE>null</CODE>.
     */
    protected String _getCurrentValue()
    {
        return itsValue;
    }
}
