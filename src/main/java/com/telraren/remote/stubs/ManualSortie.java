/*
 * Manually created sortie holding customer contact text, note, planned and request times, code,
 * status, completion flag, appliance and product group.
 */
package com.telraren.remote.stubs;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class ManualSortie extends StubBase {

	public ManualSortie(SoapObject input) {
		super(input);
	}

	public ManualSortie() {
	}

	public String CustomerFullName;
	public String CustomerHomePhone;
	public String CustomerMobilePhone;
	public String CustomerAddress;
	public String Note;
	public Date PlannedStartDateTime;
	public String Code;
	public String Status;
	public Date RequestDateTime;
	public boolean IsCompleted;
	public Appliance Instance;
	public ProductGroup ProductGroup;

	/**
	 * Matched by Code alone; a null Code is equal to nothing, not even the same object.
	 */
	@Override
	public boolean equals(Object arg0) {
		if (!(arg0 instanceof ManualSortie))
			return false;
		return Code != null && Code.equals(((ManualSortie) arg0).Code);
	}
}
