/*
 * Stand-in for the platform's audit module: one audit trail entry, built by EventFactory and
 * recorded by EventDispatcher.
 */
package com.hp.systinet.audit;

public class Event {

    private final EventBaseDescriptor descriptor;
    private final Enum<?> type;
    private final EventResult result;
    private final String subject;
    private final String message;

    Event(EventBaseDescriptor descriptor, Enum<?> type, EventResult result, String subject, String message) {
        this.descriptor = descriptor;
        this.type = type;
        this.result = result;
        this.subject = subject;
        this.message = message;
    }

    public EventBaseDescriptor getDescriptor() {
        return descriptor;
    }

    public Enum<?> getType() {
        return type;
    }

    public EventResult getResult() {
        return result;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return descriptor.getCategory() + " " + type + " " + result + " [" + subject + "] " + message;
    }
}
