/*
 * Wraps an ICache so that get, put, remove, clear and sweep each run while holding one monitor,
 * which serializes those calls across threads. The monitor is the wrapper itself unless a caller
 * supplies another object.
 */
package com.ixderio.util;

/**
 * An <CODE>ICache</CODE> wrapper that synchronizes access to the delegate cache
 * on a monitor object.
 */
public class SynchronizedCache implements ICache
{
    private ICache itsDelegate;
    private Object itsMonitor;
    
    
    public SynchronizedCache(ICache aCache)
    {
        itsDelegate = aCache;
        itsMonitor = this;
    }
    
    
    /**
     * Passing a shared monitor lets callers hold the same lock around several calls, so those
     * calls act as one step.
     */
    public SynchronizedCache(ICache aCache, Object aMonitor)
    {
        itsDelegate = aCache;
        itsMonitor = aMonitor;
    }
    
    
    public void setLastAccessExpiry(long anExpiry) 
    {
        itsDelegate.setLastAccessExpiry(anExpiry);
    }
    
    
    public void setCreationExpiry(long anExpiry)
    {
        itsDelegate.setCreationExpiry(anExpiry);
    }

    
    public boolean containsKey(Object theKey)
    {
        throw new RuntimeException("TODO --- remove this before the checkin.");
    }

    
	public Object get(Object aKey)
	{
		synchronized (itsMonitor) {
			return itsDelegate.get(aKey);
		}
	}


	public Object put(Object aKey, Object aValue)
	{
		synchronized (itsMonitor) {
			return itsDelegate.put(aKey, aValue);
		}
	}


	public Object remove(Object theKey)
	{
		synchronized (itsMonitor) {
			return itsDelegate.remove(theKey);
		}
	}

	
	public void clear()
	{
		synchronized (itsMonitor) {
			itsDelegate.clear();
		}					
	}

	
	public void sweep()
	{
		synchronized (itsMonitor) {
			itsDelegate.sweep();			
		}		
	}

}
