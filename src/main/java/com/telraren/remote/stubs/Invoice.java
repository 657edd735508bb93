/*
 * Invoice header with code, date, total, billing title, tax and address fields, and its
 * InvoiceLine lines.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class Invoice extends StubBase {

	public Invoice() {}

	public Invoice(SoapObject input) {
		super(input);
	}

	public InvoiceLine[] Lines;
	public String Code;
	public double Total;
	public java.util.Date Date;
	public String Title;
	public String CountyId;
	public String CityID;
	public String AddressLine1;
	public String AddressLine2;
	public String ZipCode;
	public String TaxNumber;
	public String TaxOffice;

}
