/*
 * Billing details from the SOAP service: title, user type, tax office and number, postal address
 * with County and City as AddressUnit, and e-bill flags and note.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class BillingInfo extends StubBase {

	public BillingInfo() {}
	
	public BillingInfo(SoapObject input) {
		super(input);
	}

	public String Title;

	public int UserType;
	public String TaxOffice;
	public String TaxNumber;
	public String AddressLine1;
	public String AddressLine2;
	public AddressUnit County;
	public AddressUnit City;
	public String ZipCode;
	public boolean eBillObligant;
	public boolean eArchiveCargo;
	public String eBillNote;
}
