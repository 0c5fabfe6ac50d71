/*
 * Runtime exception that doubles as a read-only Map of descriptive properties. Public constructors
 * need an id; the properties id, platform "java", java_class_name and message are built lazily on
 * the first Map read or toString, with subclasses able to add entries first. The package
 * constructor taking a map uses it directly as the property set, adding platform "il" if absent.
 * size, get, keySet and values read that set, while the other Map methods throw
 * UnsupportedOperationException.
 */
package com.ixderio.il;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ILException extends RuntimeException implements Map
{

    /**
     * Null until getProperties builds it, unless the map constructor supplied it.
     */
    private Map itsProperties;
    private String itsID;
    /**
     * Returned by the overridden getCause, so the cause comes from here rather than from
     * Throwable's own cause field.
     */
    private final Throwable itsCause;

    /**
     * Cached Class object for ILException, filled the first time getProperties compares against
     * it.
     */
    static Class class$com$ixderio$il$ILException;

    /**
     * The id check runs after super, so a null id throws IllegalArgumentException instead of
     * producing an exception without one.
     */
    public ILException(String id, String msg)
    {
        super(msg);
        if (id == null) {
            throw new IllegalArgumentException("You must provide an 'id'.");
        }
        itsCause = null;
        itsID = id;
    }

    public ILException(String id, String msg, Throwable cause)
    {
        super(msg);
        if (id == null) {
            throw new IllegalArgumentException("You must provide an 'id'.");
        }
        itsCause = cause;
        itsID    = id;
    }

    public ILException(String id, Throwable cause)
    {
        // The message is the cause's toString, or null when there is no cause.
        super(cause==null ? null : cause.toString());
        if (id == null) {
            throw new IllegalArgumentException("You must provide an 'id'.");
        }
        itsCause = cause;
        itsID = id;
    }

    // ------------------------------------------------------------
    // Private constructors (for use by this module only).
    // ------------------------------------------------------------

    ILException(Map props)
    {
        // The given map becomes the property set, so getProperties never builds its default
        // entries; the platform default is written into the caller's own map.
        itsProperties = props;

        if (!props.containsKey("platform")) {
            props.put("platform", "il");
        }

        itsCause = null;
    }

    ILException(Throwable cause)
    {
        // Wraps any throwable without an id, so the built "id" property is null.
        super(cause==null ? null : cause.toString());
        itsCause = cause;
    }

    // ------------------------------------------------------------
    // Methods from interface Map.
    // ------------------------------------------------------------

    public int size()
    {
        // Each read method triggers the lazy build of the properties on first use.
        return getProperties().size();
    }

    public Object get(Object key)
    {
        return getProperties().get(key);
    }

    public Set keySet()
    {
        return getProperties().keySet();
    }

    public Collection values()
    {
        return getProperties().values();
    }

    /**
     * Only size, get, keySet and values are supported; these query and mutating methods always
     * throw.
     */
    public boolean isEmpty()
    {
        throw new UnsupportedOperationException();
    }

    public boolean containsKey(Object key)
    {
        throw new UnsupportedOperationException();
    }

    public boolean containsValue(Object value)
    {
        throw new UnsupportedOperationException();
    }

    public Object put(Object key, Object value)
    {
        throw new UnsupportedOperationException();
    }

    public Object remove(Object key)
    {
        throw new UnsupportedOperationException();
    }

    public void putAll(Map m)
    {
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    public Set entrySet()
    {
        throw new UnsupportedOperationException();
    }

    // ------------------------------------------------------------
    // Public methods.
    // ------------------------------------------------------------

    public Throwable getCause()
    {
        return itsCause;
    }

    /**
     * Built once and cached; addCustomProperties runs first, so the four fixed keys put afterwards
     * replace any subclass entries with the same names.
     */
    private Map getProperties()
    {
        if (itsProperties == null)
        {
            Map props = new HashMap();

            // Allow derived classes to add properties.
            addCustomProperties(props);

            // Get the cause.
            Throwable cause = getCause();

            // Get the class name.
            String classname;
            // For a plain ILException with a cause, java_class_name reports the cause's class,
            // e.g. wrapping an IOException gives "java.io.IOException"; subclasses always report
            // their own class.
            if ( getClass().equals( class$com$ixderio$il$ILException == null ? (class$com$ixderio$il$ILException = class$("com.ixderio.il.ILException")) : class$com$ixderio$il$ILException ) ) {
                if (cause == null) {
                    classname = getClass().getName();
                } else {
                    classname = cause.getClass().getName();
                }
            } else {
                classname = getClass().getName();
            }

            props.put("id",              itsID);
            props.put("platform",        "java");
            props.put("java_class_name", classname);
            props.put("message",         getMessage());

            itsProperties = props;
        }
        return itsProperties;
    }

    /**
     * Empty by default; called at most once, when the property map is first built.
     */
    protected void addCustomProperties(Map props)
    {
    }

    public String toString()
    {
        // Gives "ILException " followed by the property map in HashMap form, whose key order is
        // unspecified.
        return new StringBuffer("ILException ")
        .append(getProperties().toString())
        .toString();
    }

    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError.
     */
    static Class class$( String className ) {
        try {
            return Class.forName( className );
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
