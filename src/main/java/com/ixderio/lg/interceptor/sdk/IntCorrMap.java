/*
 * Keeps server and client interactions in one synchronized map. The default getters and putters
 * use the two default keys, while the keyed calls use the caller's key, and dropValue removes
 * entries by value rather than by key.
 */
package com.ixderio.lg.interceptor.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IntCorrMap implements IIntSubCorrelator, IntSDK2Constants {
	/**
	 * Server and client entries share this one map, so putting a client under a key that holds a
	 * server replaces it, and the typed getters then throw ClassCastException.
	 */
	Map itsMap = Collections.synchronizedMap(new HashMap());

	public ServerInteraction getServer() {
		return (ServerInteraction) itsMap.get(kServerKeyDefault);
	}

	public ClientInteraction getClient() {
		return (ClientInteraction) itsMap.get(kClientKeyDefault);
	}

	public ServerInteraction getServer(Object k) {
		return (ServerInteraction) itsMap.get(k);
	}

	public ClientInteraction getClient(Object k) {
		return (ClientInteraction) itsMap.get(k);
	}

	public void putServer(Interaction i) {
		itsMap.put(kServerKeyDefault, i);
	}

	public void putClient(Interaction i) {
		itsMap.put(kClientKeyDefault, i);
	}

	public void putServer(Object key, Interaction i) {
		itsMap.put(key, i);
	}

	public void putClient(Object key, Interaction i) {
		itsMap.put(key, i);
	}

	/**
	 * is_server is not consulted; every entry whose value equals i is removed, whichever key it
	 * was stored under.
	 */
	public void dropValue(Interaction i, boolean is_server) {
		if (!itsMap.containsValue(i)) {
			return;
		}

		// Iterating the values view of a synchronizedMap needs the map's own lock held; the
		// containsValue check above skips taking the lock when i is absent.
		synchronized (itsMap) {
			Iterator iter = itsMap.values().iterator();

			while (iter.hasNext()) {
				if (iter.next().equals(i)) {
					iter.remove();
				}
			}
		}
	}

	public void dropKey(Object key) {
		itsMap.remove(key);
	}

}
