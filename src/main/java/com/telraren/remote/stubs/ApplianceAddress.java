/*
 * Appliance address made of County, City, District, Quarter and Street units plus free-text parts,
 * with an IsStructured flag, filled from a SoapObject via StubBase.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class ApplianceAddress extends StubBase {

	public ApplianceAddress() {}
	public ApplianceAddress(SoapObject input) {
		super(input);
	}

	public boolean IsStructured;
	public County County;
	public City City;
	public District District;
	public Quarter Quarter;
	public Street Street;
	public String SubStreet;
	public String ApartmentName;
	public String ApartmentNumber;
	public String FlatNumber;

}
