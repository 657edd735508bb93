/*
 * Holds one time slot filled by name from a SOAP response and shows it as a short start-end range.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class SlotInfo extends StubBase {
	public String DocID;
	public String UniqueCode;
	public String StartTime;
	public String EndTime;
	public double Rating;

	public SlotInfo(SoapObject soapObject) {
		super(soapObject);
	}

	@Override
	public String toString() {
		// Keeps the first five characters of each time, so "09:00:00" and "11:30:00" give
		// "09:00-11:30".
		return StartTime.substring(0, 5)
				.concat("-")
				.concat(EndTime.substring(0, 5));
	}
}
