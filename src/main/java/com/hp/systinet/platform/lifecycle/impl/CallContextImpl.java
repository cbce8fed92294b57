package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.callcontext.CallContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of the calling thread: what a caller puts is seen by the lifecycle code it calls in the
 * same thread, until the caller removes it.
 */
public class CallContextImpl implements CallContext {

    private final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public Object put(String key, Object value) {
        return values.get().put(key, value);
    }

    public Object remove(String key) {
        return values.get().remove(key);
    }

    public Object get(String key) {
        return values.get().get(key);
    }
}
