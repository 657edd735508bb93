/*
 * Holds a stock item's identifier, code and name, filled by name from SOAP.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class StockItem extends StubBase {
	public String ID;
	public String Code;
	public String Name;

	public StockItem() {
	};

	public StockItem(SoapObject soapObject) {
		super(soapObject);
	}

}
