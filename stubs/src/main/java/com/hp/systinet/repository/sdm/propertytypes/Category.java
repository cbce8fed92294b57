/*
 * Stand-in for the platform repository's property types: a category of a taxonomy, such as a
 * lifecycle stage. Categories are equal by their value; the name is what a reader sees.
 */
package com.hp.systinet.repository.sdm.propertytypes;

import java.io.Serializable;

public class Category implements Serializable, Cloneable {

    private final String val;
    private final String name;

    public Category(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object clone() {
        return new Category(val, name);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Category && val.equals(((Category) o).val));
    }

    @Override
    public int hashCode() {
        return val.hashCode();
    }

    @Override
    public String toString() {
        return val;
    }
}
