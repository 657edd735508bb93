/*
 * Entry of PayBox.ContractPays, holding an SLA ID, an Id and a Discount value.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class ContractPay extends StubBase {

	public ContractPay(SoapObject input) {
		super(input);
	}

	public ContractPay() {
	}

	public String SlaId;
	public String Id;
	public double Discount;
}
