/*
 * Stand-in for the platform's audit module: builds audit events.
 */
package com.hp.systinet.audit;

public class EventFactory {

    private static final EventFactory INSTANCE = new EventFactory();

    public static EventFactory getInstance() {
        return INSTANCE;
    }

    public Event createEvent(EventBaseDescriptor descriptor, Enum<?> type, EventResult result, String subject,
                             String message) {
        return new Event(descriptor, type, result, subject, message);
    }
}
