/*
 * Holds the device details of a service request; the no-argument constructor leaves all three
 * fields null.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class SortieDeviceDetail extends StubBase {
	public String FormerBrand;
	public String HeatingType;
	public String ActivationReason;

	public SortieDeviceDetail(){
		super();
	}

	public SortieDeviceDetail(SoapObject soapObject) {
		super(soapObject);
	}
}
