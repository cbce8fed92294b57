package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders history records by start time, earliest first. The start time is validFrom, or
 * approvalStarted when validFrom is null.
 */
public class GovernanceHistoryRecordComparator implements Comparator<GovernanceHistoryRecord> {
	/**
	 * Records that start at the same instant are ordered process history first, then any other
	 * kind, then approval.
	 */
	public int compare(GovernanceHistoryRecord o1, GovernanceHistoryRecord o2) {

		// A record with a null validFrom must be an ApprovalHistoryRecord, or this cast throws
		// ClassCastException. If approvalStarted is also null, compareTo below throws
		// NullPointerException.
		Date dt1 = o1.getValidFrom() != null ? o1.getValidFrom() : ((ApprovalHistoryRecord) o1).getApprovalStarted();
		Date dt2 = o2.getValidFrom() != null ? o2.getValidFrom() : ((ApprovalHistoryRecord) o2).getApprovalStarted();
		// Plain chronological order. For example, a record starting one second earlier sorts
		// first, whatever its kind.
		int comp = dt1.compareTo(dt2);

		// The kind is consulted only when the dates are equal and the kinds differ; differing dates
		// never reach these checks.
		if (comp == 0 && o1.getClass() != o2.getClass()) {
			// we need to get subprocess record in front of approval record when there are equal dates
			if (o1 instanceof GovernanceProcessHistoryRecord) {
				// A subprocess record goes ahead of any record with the same date, so it is listed
				// before the approval it belongs beside.
				return -1;
			} else if (o2 instanceof GovernanceProcessHistoryRecord) {
				// Mirror case: o2 is the process record, so o1 is placed after it.
				return 1;
			} else if (o1 instanceof ApprovalHistoryRecord) {
				// stage opened first, then approval
				return 1;
			} else if (o2 instanceof ApprovalHistoryRecord) {
				// stage opened first, then approval
				return -1;
			} 

		}

		// Reached when the dates differ, or when they are equal and both records are of one kind;
		// such ties stay 0.
		return comp;
	}
}
