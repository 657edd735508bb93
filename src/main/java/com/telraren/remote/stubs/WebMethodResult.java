/*
 * Wraps a web call's return value, its messages and an error flag.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class WebMethodResult extends StubBase {
	public Object ReturnValue;
	public WebMessage[] Messages;
	public boolean HasErrors;

	public WebMethodResult(SoapObject soapObject) {
		super(soapObject);
	}

	/**
	 * True when any message has non-empty content; Messages must be non-null.
	 */
	public boolean hasMessage() {
		for (int i = 0; i < Messages.length; i++) {
			if (Messages[i].Content != null && Messages[i].Content.length() > 0) {
				return true;
			}
		}
		return false;
	}
}
