/*
 * Outcomes an automated call can report, with Unspecified at ordinal zero.
 */
package com.telraren.remote.stubs;

public enum AutoCallResult {
	Unspecified,Processing,Accepted,Declined,WrongKey,Timeout,NoAnswer,Abondoned,Busy,Dropped,Suspended;
}
