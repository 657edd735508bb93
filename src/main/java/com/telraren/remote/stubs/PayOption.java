/*
 * Instalment payment option with interest rate and description; Amount is a String, not a number.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class PayOption extends StubBase {

	public PayOption(SoapObject input) {
		super(input);
	}

	public String ID;
	public String Amount;
	public float InterestRate;
	public int Instalments;
	public String Description;
}
