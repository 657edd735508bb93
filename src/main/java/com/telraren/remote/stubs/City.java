/*
 * AddressUnit subtype for a city, built only from a SoapObject.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class City extends AddressUnit {

	public City(SoapObject input) {
		super(input);
	}

}
