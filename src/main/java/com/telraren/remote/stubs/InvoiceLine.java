/*
 * Invoice line with quantity, unit price, VAT rate, line total and total; ID is typed Object.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class InvoiceLine extends StubBase {

	public InvoiceLine(SoapObject input) {
		super(input);
	}

	public Object ID;
	public String ParentID;
	public String Description;
	public int Quantity;
	public double UnitPrice, LineTotal, VatRate, Total;

}
