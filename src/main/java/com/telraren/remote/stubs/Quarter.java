/*
 * AddressUnit subtype for a quarter, built from a SoapObject or copied from any AddressUnit.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class Quarter extends AddressUnit {

	public Quarter(SoapObject input) {
		super(input);
	}

	public Quarter(AddressUnit u)
	{
		this.ID = u.ID;
		this.Name = u.Name;
		this.ParentID = u.ParentID;
	}
}
