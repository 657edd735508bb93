/*
 * Approval states, with Unspecified at ordinal zero, then pending, approved, rejected.
 */
package com.telraren.remote.stubs;

public enum CommonApprovalStatus {
	Unspecified,PendingApproval,Approved,Rejected;
}
