/*
 * Product group with code, name and brand, referenced by ManualSortie.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class ProductGroup extends StubBase {

	public ProductGroup() {
	}

	public ProductGroup(SoapObject input) {
		super(input);
	}

	public String Code;
	public String Name;
	public String Brand;
}
