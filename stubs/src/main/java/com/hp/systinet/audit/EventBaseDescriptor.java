/*
 * Stand-in for the platform's audit module: the base id and category shared by a family of audit
 * events.
 */
package com.hp.systinet.audit;

public class EventBaseDescriptor {

    private final long baseId;
    private final String category;

    public EventBaseDescriptor(long baseId, String category) {
        this.baseId = baseId;
        this.category = category;
    }

    public long getBaseId() {
        return baseId;
    }

    public String getCategory() {
        return category;
    }
}
