/*
 * Discount offer with a maximum rate, display text and ID.
 */
package com.telraren.remote.stubs;

import org.ksoap2.serialization.SoapObject;

public class Discount extends StubBase{

	public Discount(SoapObject input) {
		super(input);
	}
	Discount(){}
	public double MaxRate;
	public String Text;
	public String ID;
	
	/**
	 * Placeholder with MaxRate zero and the given text, leaving ID unset.
	 */
	public static Discount getEmpty(String text)
	{
		Discount d = new Discount();
		d.MaxRate = 0;
		d.Text  = text;
		return d;
	}
	
}
