/*
 * Replaced part with code, name, quantity, customer and sortie text, date, and a Checked flag that
 * toggleChecked inverts.
 */
package com.telraren.remote.stubs;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class ReplacedPart extends StubBase {

	public ReplacedPart() {}
	public ReplacedPart(SoapObject input) {
		super(input);
	}

	public String Code;
	public String Name;
	public int Quantity;
	public String Customer;
	public String Sortie;
	public Date Date;
	public boolean Checked;
	
	public void toggleChecked() { 
		Checked = !Checked;
	}
}
