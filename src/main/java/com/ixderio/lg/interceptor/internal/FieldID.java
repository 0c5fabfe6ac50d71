/*
 * Pairs a bit mask with a selector byte and hands both to a getter or setter callback, so one
 * value names a field's presence bit inside whichever bitfield the selector picks.
 */
package com.ixderio.lg.interceptor.internal;

public final class FieldID
{
    private long itsBit;
    private byte itsSelector;
    
    public FieldID (long bit, byte selector)
    {
        itsBit = bit;
        itsSelector = selector;
    }
    
    public void bitSet (IBitFieldSetter setter)
    {
        setter.bitSet (itsBit, itsSelector);
    }
    
    public boolean isBitSet (IBitFieldGetter getter)
    {
        return getter.isBitSet (itsBit, itsSelector);
    }
    
    public static interface IBitFieldGetter
    {
        public boolean isBitSet (long bit, byte selector);
    }
    
    public static interface IBitFieldSetter
    {
        public void bitSet (long bit, byte selector);
    }
}
