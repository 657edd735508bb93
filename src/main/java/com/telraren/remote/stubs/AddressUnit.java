/*
 * Address hierarchy node with an ID, a Name and a ParentID link, built from a SoapObject via
 * StubBase or set field by field.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class AddressUnit extends StubBase implements Serializable {

	private static final long serialVersionUID = 6875360446656770197L;
	public String Name;
	public String ParentID;
	public String ID;

	public AddressUnit() {}
	public AddressUnit(SoapObject input) {
		super(input);
	}

	@Override public String toString() {
		return Name;
	}

	/**
	 * Compares exact runtime classes, so a City and a County with the same ID stay unequal.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !getClass().equals(o.getClass()))
			return false;
		return ID.equals(((AddressUnit) o).ID);
	}
}
