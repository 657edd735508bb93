/*
 * An AddressUnit built either from SOAP or by copying another unit's ID, Name and ParentID.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class Street extends AddressUnit {

	public Street(SoapObject soapObject) {
		super(soapObject);
	}

	public Street(AddressUnit unit) {
		this.ID = unit.ID;
		this.Name = unit.Name;
		this.ParentID = unit.ParentID;
	}

}
