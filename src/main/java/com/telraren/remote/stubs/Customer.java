/*
 * Customer profile holding identity, segment, birth details, contact address, billing info and the
 * customer's appliances in Instances, built empty or from a SoapObject.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class Customer extends StubBase implements Serializable {

	private static final long serialVersionUID = -8264283744755256512L;
	public Customer(SoapObject input) {
		super(input);
	}
	
	public Customer() {
		super();
	}
	
	public String ID;
	public String FullName;
	public String Code;
	public String Segment;
	public Date DateOfBirth;
	public String PlaceOfBirth;
	public AddressUnit PlaceOfBirthAddressUnit;
	public CustomerAddress Address;
	public BillingInfo BillingInfo;
	public Appliance[] Instances;
	/**
	 * Kept apart from BillingInfo.eBillObligant; the two flags are separate fields.
	 */
	public boolean eBillObligant;
}
