/*
 * History entry type that adds nothing to the shared GovernanceHistoryRecord fields.
 */
package com.hp.systinet.platform.lifecycle.history;

public class GovernanceProcessHistoryRecord extends GovernanceHistoryRecord {
}
