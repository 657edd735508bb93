/*
 * Holds one message text and its type from a web call.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class WebMessage extends StubBase {
	public String Content;
	public String Type;

	public WebMessage(SoapObject soapObject) {
		super(soapObject);
	}
}
