/*
 * Stand-in for the platform's persistence module: the sort order of a query, by one property.
 */
package com.hp.systinet.persistence.dao.selection;

public class Order {

    private final String property;
    private final boolean ascending;

    public Order(String property, boolean ascending) {
        this.property = property;
        this.ascending = ascending;
    }

    public String getProperty() {
        return property;
    }

    public boolean isAscending() {
        return ascending;
    }
}
