/*
 * Stand-in for the platform's user event module: the base of events shown to users.
 */
package com.hp.systinet.userevent;

public class UserEvent {
}
