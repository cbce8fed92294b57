/*
 * Stand-in for the platform's user event module: the base of events shown to users, with the code
 * of its type and a description.
 */
package com.hp.systinet.userevent;

public class UserEvent {

    private int eventType;
    private String description;

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return eventType + ":" + description;
    }
}
