/*
 * Key-value store for per-call values, with map-like put, remove and get.
 */
package com.hp.systinet.platform.lifecycle.callcontext;

public interface CallContext {

    Object put(String key, Object value);
    Object remove(String key);
    Object get(String key);
}
