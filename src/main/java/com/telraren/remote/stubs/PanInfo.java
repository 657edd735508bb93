/*
 * Card details for a payment: number, owner, CVV, expiry month and year, plan ID, card type and
 * bank IDs; serializable and buildable empty or from a SoapObject.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class PanInfo extends StubBase  implements Serializable{

	public PanInfo(SoapObject input) {
		super(input);
	}

	public PanInfo() {
	}

	private static final long serialVersionUID = 6420430014387044415L;
	public String Number;
	public String Owner;
	public String CVV;
	public int ExpireMonth;
	public int ExpireYear;
	public String PlanID;
	public String CardType;
	public String BankID;
	public String BankCardID;
}
