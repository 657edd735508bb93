/*
 * Agreement plan terms: Duration, prices, discounts on labour, material and trip, annual
 * maintenance count, VAT rate and limit, renewal and disabled flags.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class SLA extends StubBase implements Serializable {

	private static final long serialVersionUID = 8732221678167981655L;
	public SLA(SoapObject input) {
		super(input);
	}

	public String ID;
	public String Name;
	public int Duration;
	public double Price;
	public int DiscountOnLabor;
	public int DiscountOnMaterial;
	public int DiscountOnTrip;
	public boolean IsLimited;
	public double CCPrice;
	public boolean AutoRenewal;
	public int NumberOfAnnualMaintenances;
	public double VatRate;
	public int Reasons;
	public boolean IsDisabled;
	
	/**
	 * True unless the labour and material discounts sum to 200 or more, so 100 and 100 gives false
	 * while 100 and 50 gives true.
	 */
	public boolean coversPartial()
	{
		return DiscountOnLabor + DiscountOnMaterial < 200;
	}
}
