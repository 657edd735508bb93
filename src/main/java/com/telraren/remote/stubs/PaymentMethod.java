/*
 * Payment methods, with Unspecified at ordinal zero; used by Contract and PayBox.
 */
package com.telraren.remote.stubs;

public enum PaymentMethod {
	Unspecified, PaidCash, CreditCard, Other, CC, Credit, Remittance, Cheque, LinkCustomer,LinkAgent;
}
