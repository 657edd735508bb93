/*
 * Plumbing system with a name, an ID and the NVP parameters to measure for it; prints its Name and
 * equals only same-class objects with equal ID.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class PlumbingSystem extends StubBase {

	public PlumbingSystem() {}

	public PlumbingSystem(SoapObject input) {
		super(input);
	}

	public String Name;
	public String ID;
	public NVP[] ParamsToMeasure;

	@Override
	public String toString() {
		return Name;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !getClass().equals(o.getClass()))
			return false;
		return ID.equals(((PlumbingSystem) o).ID);
	}
}
