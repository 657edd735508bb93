/*
 * Product with code, name and brand; GuaranteeDuration counts years, since Appliance adds it with
 * Calendar.YEAR.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Product extends StubBase  implements Serializable{
	private static final long serialVersionUID = 4888567448895580552L;
	public Product(SoapObject input) {
		super(input);
	}

	public String Code;
	public String Name;
	public String Brand;
	public int GuaranteeDuration;
}
