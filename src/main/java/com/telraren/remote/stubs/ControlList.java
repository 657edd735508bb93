/*
 * Control item with header, text, a document type and URL, and a RequireRead flag.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class ControlList extends StubBase {

	public ControlList(SoapObject input) {
		super(input);
	}
	public ControlList() {}
	public String ID;
	public String Header;
	public String Text;
	public String DocType;
	public String DocUrl;
	public boolean RequireRead;
}
