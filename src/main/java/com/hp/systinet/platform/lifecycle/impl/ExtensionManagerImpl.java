/*
 * Looks up the extension bean for an entry point in the injected Spring context, by the entry
 * point's bean id and the wanted extension type. Both public getters share one generic lookup, so
 * an id with no bean, or with a bean of another type, gives null instead of an exception.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.platform.lifecycle.extensibility.ExtensionEntryPoint;
import com.hp.systinet.platform.lifecycle.extensibility.ExtensionManager;
import com.hp.systinet.platform.lifecycle.extensibility.QueryExtension;
import com.hp.systinet.platform.lifecycle.extensibility.UITableExtension;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * An entry point's extension is the context's bean named by the entry point's bean id.
 */
public class ExtensionManagerImpl implements ExtensionManager {

    @Autowired
    private ApplicationContext context;

    public QueryExtension getQueryExtension(ExtensionEntryPoint entryPoint) {
        return getExtension(entryPoint, QueryExtension.class);
    }

    public UITableExtension getUITableExtension(ExtensionEntryPoint entryPoint) {
        return getExtension(entryPoint, UITableExtension.class);
    }

    private <T> T getExtension(ExtensionEntryPoint entryPoint, Class<T> type) {
        String id = entryPoint.getBeanId();
        // containsBean is checked first so an unknown id gives null. isTypeMatch then keeps
        // getBean from throwing when the bean has another type.
        return context.containsBean(id) && context.isTypeMatch(id, type) ? context.getBean(id, type) : null;
    }
}
