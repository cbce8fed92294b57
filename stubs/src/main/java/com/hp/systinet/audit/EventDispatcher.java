/*
 * Stand-in for the platform's audit module: the audit trail. Fired events are kept in memory, in
 * the order they came, so a caller can read them back.
 */
package com.hp.systinet.audit;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {

    private static final List<Event> events = new ArrayList<Event>();

    public static synchronized void fire(Event event) {
        events.add(event);
    }

    /**
     * A copy of the events fired so far.
     */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public static synchronized void clear() {
        events.clear();
    }
}
