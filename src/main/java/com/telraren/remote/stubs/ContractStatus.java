/*
 * States a Contract can hold, with Unspecified at ordinal zero.
 */
package com.telraren.remote.stubs;

public enum ContractStatus {
	Unspecified,Open,Valid,Expired,Cancelled;
}
