/*
 * Stand-in for the platform's audit module: the outcome an audit event reports.
 */
package com.hp.systinet.audit;

public enum EventResult {
    INFO, ERROR
}
