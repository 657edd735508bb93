/*
 * Water readings for the plumbing system named by PlumbingSystemID: pH, dGH and TDS for raw and
 * purified water, water volume and cascade device count.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class PlumbingSystemInfo extends StubBase {

	public PlumbingSystemInfo() {}
	public PlumbingSystemInfo(SoapObject input) {
		super(input);
	}

	public String PlumbingSystemID;
	public float pHRawWater;
	public float pHPurifiedWater;
	public float dGHRawWater;
	public float dGHPurifiedWater;
	public float TDSRawWater;
	public float TDSPurifiedWater;
	public float WaterVolume;
	public int CascadeDevices;
}
