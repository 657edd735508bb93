/*
 * Replaced part that was declined, with its serial number, objection, failure review, return date,
 * condition and review status with text.
 */
package com.telraren.remote.stubs;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class DeclinedPart extends StubBase {

	public DeclinedPart(SoapObject input) {
		super(input);
	}

	public DeclinedPart() {
	}

	/**
	 * Review outcomes, with None at ordinal zero.
	 */
	public static enum ReviewStatus {
		None,Declined,Objected,Rejected,Approved;
	}

	public String ID;
	public ReplacedPart Part;
	public String SerialNumber;
	public String Objection;
	public String FailureReview;
	public Date ReturnDate;
	public String Condition;
	public ReviewStatus Status;
	public String StatusText;
	public String MatchingDegree;
}
