/*
 * Stand-in for the platform's persistence module: the filter of a paginated query, as string
 * property filters that a row must all match.
 */
package com.hp.systinet.persistence.spring.dao.hibernate;

import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;

import java.util.ArrayList;
import java.util.List;

public class HibernateQueryFilter {

    private final List<StringPropertyFilter> filters = new ArrayList<StringPropertyFilter>();

    public HibernateQueryFilter add(String property, String text) {
        filters.add(new StringPropertyFilter(property, text));
        return this;
    }

    public List<StringPropertyFilter> getFilters() {
        return filters;
    }
}
