/*
 * Only this put(String, String) overload lowercases keys, so lookups must use lowercase names.
 */
package com.ixderio.lg.interceptor.sdk.helpers.jms;

import java.util.HashMap;

class JmsPropertyMap extends HashMap implements IJmsUserPropertyMap {
    

    public void put ( String key,
                      String value ) {

        super.put ( key.toLowerCase(), value );
    }
    
} // class JmsPropertyMap
