/*
 * Service reply for a payment with its total amount, applicable Discount offers and a
 * DiscountRights count.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class PaymentConfirmation extends StubBase {

	public PaymentConfirmation(SoapObject input) {
		super(input);
	}

	public Discount[] ApplicableDiscounts;
	public double TotalAmount;
	public int DiscountRights;
}
