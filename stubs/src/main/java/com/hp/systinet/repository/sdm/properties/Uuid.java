/*
 * Stand-in for the platform repository's property types: a universally unique identifier, equal
 * by its text form.
 */
package com.hp.systinet.repository.sdm.properties;

import java.io.Serializable;

public class Uuid implements Serializable {

    private final String value;

    public Uuid(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Uuid && value.equals(((Uuid) o).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
