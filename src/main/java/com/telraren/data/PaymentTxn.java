/*
 * Pairs a payment method with its reference string; both are set once in the constructor and only
 * read afterwards.
 */
package com.telraren.data;

import com.telraren.remote.stubs.PaymentMethod;

public class PaymentTxn {
	private PaymentMethod method;
	private String reference;
	
	public PaymentTxn(PaymentMethod method, String reference) {
		this.method = method;
		this.reference = reference;
	}
	
	public String getReference() {
		return this.reference;
	}
	
	public PaymentMethod getMethod() {
		return this.method;
	}
}
