/*
 * Cost split into labour, material, trip and VAT amounts as doubles, serializable and buildable
 * empty or from a SoapObject.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Cost extends StubBase implements Serializable {

	private static final long serialVersionUID = 4268220278473489541L;
	public Cost(SoapObject input) {
		super(input);
	}

	public Cost() {}

	public double Labour;
	public double Material;
	public double Trip;
	public double Vat;

}
