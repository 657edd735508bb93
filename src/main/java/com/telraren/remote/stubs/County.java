/*
 * AddressUnit subtype for a county, built only from a SoapObject.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class County extends AddressUnit {

	public County(SoapObject input) {
		super(input);
	}

}
