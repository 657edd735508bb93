/*
 * Holds one transferred item line and its quantities, filled by name from SOAP or left at defaults
 * by the no-argument constructor.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class StockTransferItem extends StubBase {
	public String Code;
	public String Name;
	public int CancelledQuantity;
	public int Quantity;
	public String BarcodeNumber;
	public int Healthy;
	public int Scrap;

	public StockTransferItem() {
	};

	public StockTransferItem(SoapObject soapObject) {
		super(soapObject);
	}

}
