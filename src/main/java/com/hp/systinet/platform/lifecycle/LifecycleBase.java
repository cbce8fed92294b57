/*
 * Gives every lifecycle object an identity based on a logical UUID. Each instance gets a new one
 * from PropertiesUtil when it is constructed, and setBaseUuid can replace it. equals, hashCode and
 * compareTo all derive from that UUID.
 */
package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;

import org.apache.commons.lang.builder.ToStringBuilder;

import java.io.Serializable;

/**
 * abstract base class for all lifecycle class to provide logical UUID
 *
 */
public abstract class LifecycleBase implements Comparable<LifecycleBase>, Serializable {
    /**
     * persistent logical uuid of this object
     */
    private Uuid baseUuid = PropertiesUtil.newUuid();

    public Uuid getBaseUuid() {
        return baseUuid;
    }

    public void setBaseUuid(Uuid uuid) {
        this.baseUuid = uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LifecycleBase)) return false;

        LifecycleBase that = (LifecycleBase) o;

        // Objects of different subclasses are equal when their UUIDs match, because the check is
        // instanceof on the base type.
        return this.getBaseUuid().equals(that.getBaseUuid());
    }

    @Override
    public int hashCode() {
        return (getBaseUuid() != null ? getBaseUuid().hashCode() : 0);
    }

    public int compareTo(LifecycleBase o) {
        // Ordering uses the UUID's string form, not the Uuid object itself.
        return getBaseUuid().toString().compareTo(o.getBaseUuid().toString());
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
