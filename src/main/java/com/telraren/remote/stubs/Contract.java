/*
 * Agreement held as Appliance.CurrentAgreement, with plan, SLA, price, discount, installments,
 * payment method, status, start and end dates and paid amount, built only from a SoapObject.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class Contract extends StubBase implements Serializable {

	private static final long serialVersionUID = -7572310739343955015L;
	public Contract(SoapObject input) {
		super(input);
	}

	public String ID;
	public String Code;
	public float Price;
	public String PlanID;
	public SLA SLA;
	public int Installments;
	public PaymentMethod PaymentMethod;
	public ContractStatus Status;
	public Date StartDate, EndDate;
	public String QueueNumber;
	public float Discount;
	public float CCPrice;
	public int PricingAge;
	public float PaidAmount;
	public boolean IsPromoted;
	
	/**
	 * Matches any Contract, subclasses included, with an equal ID, unlike AddressUnit, which needs
	 * the exact class.
	 */
	@Override public boolean equals(Object o)
	{
		if(o==null ||!(o instanceof Contract))
			return false;
		return ID.equals(((Contract)o).ID);
	}
		
}
