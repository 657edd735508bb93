/*
 * Error reply from the service carried as one Code string.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class ErrorCode extends StubBase {

	public ErrorCode() {}

	public ErrorCode(SoapObject input) {
		super(input);
	}

	public String Code;

}
