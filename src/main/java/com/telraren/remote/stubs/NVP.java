/*
 * Text and value pair, the type of PlumbingSystem.ParamsToMeasure.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class NVP extends StubBase {

	public NVP() {}

	public NVP(SoapObject input) {
		super(input);
	}

	public String Text;
	public String Value;
}
