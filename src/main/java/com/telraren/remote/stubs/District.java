/*
 * AddressUnit subtype for a district, built from a SoapObject or copied from any AddressUnit.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class District extends AddressUnit {

	public District(SoapObject input) {
		super(input);
	}

	public District(AddressUnit u)
	{
		this.ID = u.ID;
		this.Name = u.Name;
		this.ParentID = u.ParentID;
	}
}
