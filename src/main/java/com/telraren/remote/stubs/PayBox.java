/*
 * Payment bundle holding note, method, per-contract ContractPay entries, warranty extension,
 * sortie and discount amounts, discount ID, phone, due date, auto-renew authorization and card
 * data in Pan.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class PayBox extends StubBase  implements Serializable{

	public PayBox() {
		super();
	}

	public PayBox(SoapObject input) {
		super(input);
	}

	private static final long serialVersionUID = 6461164714984223688L;
	public String Note;
	public PaymentMethod Method;

	public ContractPay[] ContractPays;
	public int WarrantyExtention;
	public double SortiePay;
	public double DiscountAmount;
	public String AutoRenewAuthID;
	public String Phone;
	public Date DueDate;
	public String DiscountID;
	public PanInfo Pan;
}
