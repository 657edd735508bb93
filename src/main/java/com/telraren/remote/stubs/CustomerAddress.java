/*
 * Customer contact data: three phone numbers, e-mail, postal lines, and City and County both as
 * text and as AddressUnit.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class CustomerAddress extends StubBase  implements Serializable {

	public CustomerAddress() {}
	public CustomerAddress(SoapObject input) {
		super(input);
	}
	
	public String MobilePhone,  HomePhone, WorkPhone;
	public String  ID;
	public String City;
	public AddressUnit CityAddressUnit;
	public String County;
	public AddressUnit CountyAddressUnit;
	public String Email;
	public String AddressLine1;
	public String AddressLine2;
	public String ZipCode;
	private static final long serialVersionUID = -6237426912560315929L;
	/**
	 * Tries home, then mobile, then work phone, skipping only nulls, so an empty home number is
	 * still returned; gives empty text when all three are null.
	 */
	public String getFirstAvailablePhone() {
		if (HomePhone != null) return HomePhone;
		if (MobilePhone != null) return MobilePhone;
		if (WorkPhone != null) return WorkPhone;
		return "";
	}
	
	
	
}
