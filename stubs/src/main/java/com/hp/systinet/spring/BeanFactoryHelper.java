/*
 * Stand-in for the platform's Spring helper: hands out beans of the application context that
 * created it, for code that is not itself a bean.
 */
package com.hp.systinet.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class BeanFactoryHelper implements ApplicationContextAware {

    private static ApplicationContext context;

    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * The one bean of the given type, or null when the context has none (or no context is loaded).
     */
    public static <T> T getBean(Class<T> type) {
        ApplicationContext current = context;
        return current == null ? null : current.getBeanProvider(type).getIfUnique();
    }
}
