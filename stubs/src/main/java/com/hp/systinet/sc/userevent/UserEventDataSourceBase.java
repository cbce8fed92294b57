/*
 * Stand-in for the platform's user event module: the common type of user event data sources. It
 * declares nothing of its own here.
 */
package com.hp.systinet.sc.userevent;

public interface UserEventDataSourceBase {
}
