/*
 * Stand-in for the platform's persistence module: a filter on one string property; a value
 * matches when it contains the filter's text, whatever the case.
 */
package com.hp.systinet.persistence.dao.selection;

public class StringPropertyFilter {

    private final String property;
    private final String text;

    public StringPropertyFilter(String property, String text) {
        this.property = property;
        this.text = text;
    }

    public String getProperty() {
        return property;
    }

    public boolean matches(Object value) {
        return value != null && value.toString().toLowerCase().contains(text.toLowerCase());
    }
}
