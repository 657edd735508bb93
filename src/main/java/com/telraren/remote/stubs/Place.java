/*
 * Place in a hierarchy linked through Parent and typed by PlaceKind; prints its Name and equals
 * only same-class places with equal ID.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class Place extends StubBase {

	public Place() {}

	public Place(SoapObject input) {
		super(input);
	}

	public String Name;
	public String ID;
	public PlaceKind Kind;
	public Place Parent;
	
	@Override public String toString() {
		return Name;
	}

	@Override public boolean equals(Object o) {
		if (o == null || !getClass().equals(o.getClass()))
			return false;
		return ID.equals(((Place) o).ID);
	}
}
