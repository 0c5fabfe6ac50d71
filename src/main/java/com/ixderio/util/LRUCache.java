/*
 * Stores each value in a HashMap under its key, wrapped in an LRUEntry that is also linked into
 * two doubly linked lists: one ordered by last access and one by creation or last put. get moves
 * an entry to the newest end of the access list. put adds an entry, or refreshes it, at the newest
 * end of both lists, and evicts from the oldest access end when the map grows past the maximum
 * size. Before most operations, sweepExpired walks each list from its oldest end and drops expired
 * entries, stopping at the first fresh one. Evictions and expiries go through the private dispose,
 * which calls the protected hook, unlinks the entry from both lists and removes it from the map.
 */
package com.ixderio.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A generic LRU cache.  Values will be kept as long as size() does not exceed
 * the maximum size passed in the ctor.  Once size exceeds that point, the
 * least recently used values will be evicted.  The maximum size must be greater than 0.
 * Both last access and creation
 * expiry periods can be specified to automatically remove elements when more than the
 * given time has elapsed since the last access or since creation, respectively.
 * Expiry is disabled by default, but can be enabled with the timings passed via the ctor or
 * via set methods -- using 0 for an expiry disables that expiry.  Expired entries are
 * swept when the cache is accessed.
 */
public class LRUCache implements Map, ICache, Serializable
{
	//------------------------------
	// STATIC
	//------------------------------

	public static LRUCache create(int anInitialCapacity, int aMaxSize)
	{
		return new LRUCache(anInitialCapacity, aMaxSize);
	}

	/**
	 * The load factor argument is ignored, so the result is the same as create(anInitialCapacity,
	 * aMaxSize).
	 */
	public static LRUCache create(int anInitialCapacity, int aMaxSize, float aLoadFactor) {
	    // loadfactor not yet supported

		return new LRUCache(anInitialCapacity, aMaxSize);
	}

	//------------------------------
	// INSTANCE
	//------------------------------

    private int itsMaxSize;
    /**
     * Initial capacity, kept so clear can rebuild the map with the same sizing.
     */
    private final int itsMinSize;
    /**
     * Expiry periods in milliseconds; sweepExpired runs a pass only when a period is above 0, so 0
     * or a negative value set later turns that pass off.
     */
    private long itsLastAccessExpiry;
    private long itsCreationExpiry;
    /**
     * Maps each key to its LRUEntry rather than to the bare value, so a lookup reaches the list
     * links.
     */
    private Map itsDelegate;
    /**
     * Ends of the access-order list: the oldest end is the eviction candidate, and the newest is
     * the entry most recently read or written.
     */
    private LRUEntry itsOldestLastAccess;
    private LRUEntry itsNewestLastAccess;
    /**
     * Ends of the creation-order list, which put also reorders when a key is stored again.
     */
    private LRUEntry itsOldestCreation;
    private LRUEntry itsNewestCreation;

    //--------------------------------------------------
    // C'TORS
    //--------------------------------------------------

	public LRUCache(int anInitialCapacity) {
		// The maximum size equals the initial capacity, and both expiries are off.
		this(anInitialCapacity, anInitialCapacity, 0, 0);
	}

    public LRUCache(int anInitialCapacity, int aMaxSize) {
    	this(anInitialCapacity, aMaxSize, 0, 0);
    }

	/**
	 * Turns on last-access expiry only; the maximum size equals the initial capacity.
	 */
	public LRUCache(int anInitialCapacity, long anLastAccessExpiry) {
		this(anInitialCapacity, anInitialCapacity, anLastAccessExpiry, 0);
	}

    public LRUCache(int anInitialCapacity, int aMaxSize, long anLastAccessExpiry, long aCreationExpiry)
    {
    	// A maximum of 0 or less is rejected here, and size(int) enforces the same rule later.
    	if (aMaxSize <= 0) {
    		throw new IllegalArgumentException("maxSize");
    	}
        itsDelegate = new HashMap(anInitialCapacity, aMaxSize);
        itsMaxSize = aMaxSize;
        itsMinSize = anInitialCapacity;
        // Negative expiries are clamped to 0, which disables them.
        if (anLastAccessExpiry < 0) anLastAccessExpiry = 0;
        if (aCreationExpiry < 0) aCreationExpiry = 0;
        itsLastAccessExpiry = anLastAccessExpiry;
        itsCreationExpiry = aCreationExpiry;
    }

    //--------------------------------------------------
    // ICache
    //--------------------------------------------------

    public void setLastAccessExpiry(long anExpiry) {
        itsLastAccessExpiry = anExpiry;
    }

    public void setCreationExpiry(long anExpiry) {
        itsCreationExpiry = anExpiry;
    }

    public void clear() {
    	// Builds a fresh map and forgets both lists; the dispose hook is not called for the
    	// dropped entries.
    	itsDelegate = new HashMap(itsMinSize, itsMaxSize);
    	itsOldestLastAccess = null;
    	itsNewestLastAccess = null;
    	itsOldestCreation = null;
    	itsNewestCreation = null;
    }

    public Object get(Object aKey) {
        long now = System.currentTimeMillis();
        // Sweeping first keeps an expired entry from being returned or having its access
        // refreshed.
        sweepExpired(now);
        LRUEntry entry = (LRUEntry) itsDelegate.get(aKey);
        if (entry == null) return null;
        // Only the access list moves here; the creation time and creation order stay as they were.
        // An entry already at the newest end, including the only entry, is left in place.
        if (itsNewestLastAccess != entry) {
            removeFromLastAccess(entry);
            addNewestAccessedEntry(entry);
        }
        entry.itsLastAccess = now;
        return entry.itsValue;
    }

    public Object put(Object aKey, Object aValue) {
        long now = System.currentTimeMillis();
        sweepExpired(now);
        return put(aKey, aValue, now);
    }

    public Object remove(Object aKey) {
        // Because the sweep runs first, a key that has just expired is disposed by the sweep, and
        // this call then returns null.
        sweep(); // do sweeping first
        LRUEntry entry = (LRUEntry) itsDelegate.remove(aKey);
        if (entry == null) return null;
        Object val = entry.itsValue;
        // The hook sees the removed pair before the entry is unlinked from both lists.
        dispose(aKey, val);
        removeFromLastAccess(entry);
        removeFromCreation(entry);
        return val;
    }

    public void sweep() {
        sweepExpired(System.currentTimeMillis());
    }

    //--------------------------------------------------
    // METHODS FOR CHILDREN
    //--------------------------------------------------

    protected void dispose(Object aKey, Object aValue) {
    }

    /**
     * A subclass can return its own LRUEntry subtype here; put then fills in the key, value and
     * times.
     */
    protected LRUEntry newEntry() {
    	return new LRUEntry();
    }

    //--------------------------------------------------
    // INTERNAL
    //--------------------------------------------------

	private Object put(Object aKey, Object aValue, long aNow) {
        // Reusing an existing entry leaves the map size unchanged, so only a new key can trigger
        // eviction.
        LRUEntry entry = (LRUEntry) itsDelegate.get(aKey);
        Object oldVal;
        if (entry == null) {
        	oldVal = null;
        	entry = newEntry();
            entry.itsKey = aKey;
            itsDelegate.put(aKey, entry);
            // Eviction runs before the new entry is linked, so the victim is the oldest entry
            // already in the list and never the one just added. Example: with a maximum of 2
            // holding A then B, putting C makes the map size 3, A is disposed, and then C becomes
            // newest.
            if (itsDelegate.size() > itsMaxSize) {
                dispose(itsOldestLastAccess);
            }
            addNewestCreatedEntry(entry);
            addNewestAccessedEntry(entry);
        } else {
            oldVal = entry.itsValue;
            // Storing to an existing key counts as both a new creation and an access, so its
            // creation expiry starts over.
            if (entry != itsNewestCreation) {
            	removeFromCreation(entry);
            	addNewestCreatedEntry(entry);
            }
            if (entry != itsNewestLastAccess) {
                removeFromLastAccess(entry);
                addNewestAccessedEntry(entry);
            }
        }
        entry.itsValue = aValue;
        entry.itsCreation = aNow;
        entry.itsLastAccess = aNow;
        return oldVal;
    }

    private void sweepExpired(long aNow) {
        if (itsLastAccessExpiry > 0) {
            // Entries whose last access is at or before now minus the period are expired. Example:
            // a period of 1000 and a now of 5000 give 4000, so an entry last accessed at 4000 is
            // disposed and one at 4001 ends the loop.
            long expiry = aNow - itsLastAccessExpiry;
            LRUEntry oldestAccessed = itsOldestLastAccess;
            while (oldestAccessed != null) {
                if (oldestAccessed.itsLastAccess <= expiry) {
                    dispose(oldestAccessed);
                    // Reading the next link after dispose works because unlinking the oldest entry
                    // moves the list head but leaves the disposed entry's own newer link intact.
                    oldestAccessed = oldestAccessed.itsNewerLastAccess;
                } else {
                    break; // rest will be newer
                }
            }
        }
        if (itsCreationExpiry > 0) {
            long expiry = aNow - itsCreationExpiry;
            LRUEntry oldestCreated = itsOldestCreation;
            while (oldestCreated != null) {
                // Same rule on the creation list, compared against the time of creation or last
                // put.
                if (oldestCreated.itsCreation <= expiry) {
                    dispose(oldestCreated);
                    oldestCreated = oldestCreated.itsNewerCreation;
                } else {
                    break; // rest will be newer
                }
            }
        }
    }

    /**
     * Calls the hook, unlinks the entry from both lists, then removes it from the map using the
     * key stored in the entry.
     */
    private void dispose(LRUEntry anEntry) {
        dispose(anEntry.itsKey, anEntry.itsValue);
        removeFromLastAccess(anEntry);
        removeFromCreation(anEntry);
        itsDelegate.remove(anEntry.itsKey);
    }

    /**
     * Appends at the newest end, and an empty list also takes the entry as its oldest. The entry
     * must not already be linked in this list.
     */
    private void addNewestAccessedEntry(LRUEntry anEntry) {
        if (itsOldestLastAccess == null) {
            itsOldestLastAccess = anEntry;
        }
        if (itsNewestLastAccess != null) {
            itsNewestLastAccess.itsNewerLastAccess = anEntry;
        }
        anEntry.itsOlderLastAccess = itsNewestLastAccess;
        anEntry.itsNewerLastAccess = null;
        itsNewestLastAccess = anEntry;
    }

    private void removeFromLastAccess(LRUEntry anEntry) {
        // An end entry moves the matching head inward; the only entry is both ends, so removing it
        // leaves both heads null.
        if (itsNewestLastAccess == anEntry || itsOldestLastAccess == anEntry) {
            if (itsNewestLastAccess == anEntry) {
                itsNewestLastAccess = itsNewestLastAccess.itsOlderLastAccess;
                if (itsNewestLastAccess != null) {
                    itsNewestLastAccess.itsNewerLastAccess = null;
                }
            }
            if (itsOldestLastAccess == anEntry) {
                itsOldestLastAccess = itsOldestLastAccess.itsNewerLastAccess;
                if (itsOldestLastAccess != null) {
                    itsOldestLastAccess.itsOlderLastAccess = null;
                }
            }
        } else {
            // A middle entry has neighbours on both sides, so it is spliced out directly, and its
            // own links are left unchanged.
            anEntry.itsNewerLastAccess.itsOlderLastAccess = anEntry.itsOlderLastAccess;
            anEntry.itsOlderLastAccess.itsNewerLastAccess = anEntry.itsNewerLastAccess;
        }
    }

    /**
     * Follows the same appending rule as the access list, for creation order.
     */
    private void addNewestCreatedEntry(LRUEntry anEntry) {
        if (itsOldestCreation == null) {
            itsOldestCreation = anEntry;
        }
        if (itsNewestCreation != null) {
            itsNewestCreation.itsNewerCreation = anEntry;
        }
        anEntry.itsOlderCreation = itsNewestCreation;
        anEntry.itsNewerCreation = null;
        itsNewestCreation = anEntry;
    }

    private void removeFromCreation(LRUEntry anEntry) {
        if (itsNewestCreation == anEntry || itsOldestCreation == anEntry) {
            if (itsNewestCreation == anEntry) {
                itsNewestCreation = itsNewestCreation.itsOlderCreation;
                if (itsNewestCreation != null) {
                    itsNewestCreation.itsNewerCreation = null;
                }
            }
            if (itsOldestCreation == anEntry) {
                itsOldestCreation = itsOldestCreation.itsNewerCreation;
                if (itsOldestCreation != null) {
                    itsOldestCreation.itsOlderCreation = null;
                }
            }
        } else {
            anEntry.itsNewerCreation.itsOlderCreation = anEntry.itsOlderCreation;
            anEntry.itsOlderCreation.itsNewerCreation = anEntry.itsNewerCreation;
        }
    }

    //--------------------------------------------------
    // Map
    //--------------------------------------------------

	public boolean containsKey(Object aKey) {
        sweep();
		return itsDelegate.containsKey(aKey);
	}
	public boolean containsValue(Object aValue) {
        // Throws on every call.
        throw new RuntimeException("Not supported");
	}
	public Set entrySet() {
        sweep();
        // Holds the live LRUEntry objects, so calling setValue on one changes the cached value
        // without touching its times or list positions.
        Set ret = new HashSet(itsDelegate.size());
        LRUEntry entry = itsOldestLastAccess;
        while (entry != null) {
            ret.add(entry);
            entry = entry.itsNewerLastAccess;
        }
        return ret;
	}
	public boolean isEmpty() {
        sweep();
		return itsDelegate.isEmpty();
	}
	public Set keySet() {
        sweep();
		// The map's live key view, read-only: a removal through it would bypass the lists and the
		// dispose callback, so remove(aKey) is the way to drop an entry.
		return Collections.unmodifiableSet(itsDelegate.keySet());
	}
	public void putAll(Map aMap) {
        throw new RuntimeException("Not supported");
	}


	/**
	 * Counts only the entries that remain after sweeping.
	 */
	public int size() {
        sweep();
		return itsDelegate.size();
	}
	/**
	 * Shrinking sweeps expired entries, then evicts from the oldest access end until the map fits.
	 * Example: shrinking from 10 to 5 with 8 live entries disposes the 3 least recently accessed.
	 * Growing evicts nothing.
	 */
	public void size(int aSize) {
	    if (aSize <= 0) throw new RuntimeException("Size must be greater than 0");
	    int oldSize = itsMaxSize;
	    itsMaxSize = aSize;
	    if (oldSize > itsMaxSize) {
	        sweep();
	        while (itsDelegate.size() > itsMaxSize) {
	            dispose(itsOldestLastAccess);
	        }
	    }
	}
    /**
     * The returned List is a copy ordered from least to most recently
     * accessed, and the LRU order is not updated.
     */
    public Collection values() {
        sweep();
        List ret = new ArrayList(itsDelegate.size());
        LRUEntry entry = itsOldestLastAccess;
        while (entry != null) {
            ret.add(entry.itsValue);
            entry = entry.itsNewerLastAccess;
        }
        return ret;
    }

    //--------------------------------------------------
    // INNER CLASSES
    //--------------------------------------------------

    protected static class LRUEntry implements Serializable, Map.Entry {

        /**
         * Milliseconds of the last get or put, and of the last put; each move to a newest end sets
         * these to the same current time.
         */
        long itsLastAccess;
        long itsCreation;
        /**
         * Links for the two lists, null at the matching ends.
         */
        LRUEntry itsOlderLastAccess;
        LRUEntry itsNewerLastAccess;
        LRUEntry itsOlderCreation;
        LRUEntry itsNewerCreation;
        Object itsKey;
        Object itsValue;

		public Object getKey() {
			return itsKey;
		}

		public Object getValue() {
			return itsValue;
		}

		/**
		 * Replaces the value only; access and creation order stay as they were.
		 */
		public Object setValue(Object aValue) {
            Object oldVal = itsValue;
            itsValue = aValue;
			return oldVal;
		}

    }

    //------------------------------
    // INTERNALS
    //------------------------------

    /**
     * Compares two objects for equality, comparing byte arrays by content
     * rather than by reference.
     */
    public static boolean equals(Object a, Object b)
    {
        // Identical references, including two nulls, count as equal.
        boolean isEqual = false;

        if (a == b) {
            isEqual = true;

        } else if (a == null) {
            // Here a is null and b is not, so the answer comes from b.equals(null).
            isEqual = b.equals(a);

        } else if (a.getClass() == byte [] .class && b instanceof byte[]) {
            // Byte arrays are compared by content, so two distinct arrays holding the same bytes
            // are equal.
            isEqual = Arrays.equals((byte[]) a, (byte[]) b);

        } else {
            isEqual = a.equals(b);
        }

        return  isEqual;
    }
}
