/*
 * Holds one stock transfer with its items and approval status. Equality and hashing use only ID,
 * so two copies of the same transfer match.
 */
package com.telraren.remote.stubs;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class StockTransfer extends StubBase {
	public String ID;
	public String WayBillNumber;
	public String Source;
	public String DestinationID;
	public Date CreateDate;
	public StockTransferItem[] Items;
	public CommonApprovalStatus Status;

	public StockTransfer() {
	};

	public StockTransfer(SoapObject soapObject) {
		super(soapObject);
	}

	@Override
	public String toString() {
		return Source + " / " + WayBillNumber;
	}

	@Override
	public boolean equals(Object tra) {
		// Any other type, null included, is unequal; the receiver's ID must be non-null.
		if (!(tra instanceof StockTransfer)) {
			return false;
		}

		return ID.equals(((StockTransfer) tra).ID);
	}

	@Override
	public int hashCode() {
		// A null ID hashes to 0 instead of throwing.
		return ID == null ? 0 : ID.hashCode();
	}
}
