/*
 * Appliance record from the SOAP service whose activation, guarantee and agreement dates feed two
 * calculations: the earliest start day for a new agreement under an SLA, and the appliance's age
 * in years at a reference day. An appliance counts as inactive when Utility.IsMinDate reports
 * ActivatedAt as the minimum date. Both calculations then act as if it were activated today with a
 * fresh guarantee of Product.GuaranteeDuration years.
 */
package com.telraren.remote.stubs;

import com.telraren.core.Utility;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class Appliance extends StubBase implements Serializable {

	private static final long serialVersionUID = -5637560749084917739L;

	public boolean isActive() {
		return !Utility.IsMinDate(ActivatedAt);
	}

	public Appliance(SoapObject input) {
		super(input);
	}

	public Appliance() {
	};

	public String ID;
	public String SerialNumber;
	public Product Product;
	public Date ActivatedAt;
	public int Age;
	public String GasGroup;
	public String HeatingType;
	public String Activator;
	public Date GuaranteedUntil;
	public Date InvoiceDate;
	public String Address;
	public boolean TrackHeatingType, TrackActivationReason;
	public Contract CurrentAgreement;
	public Date LastAgreementDate;
	public boolean LimitedSalesOpportunity;
	public String LatestParaph;
	public boolean OfferUpgrade;
	public ApplianceKind Kind;
	public Date LastMaintenanceDate;
	public int RemainingMaintenances;

	/**
	 * Returns day unchanged for an SLA whose Duration is zero; otherwise moves day forward to the
	 * latest of itself, LastAgreementDate and the guarantee end. Example, with days counted from
	 * one origin: day 10, last agreement 40 and guarantee end 100 give day 100.
	 */
	public Date getContractStartDate(SLA sla,Date day)
	{
		Calendar dayc;
		if (sla.Duration == 0) return day;
		if (LastAgreementDate != null) {
			dayc = Calendar.getInstance();
			dayc.setTime(day);
			Calendar lastdatec = Calendar.getInstance();
			lastdatec.setTime(LastAgreementDate);
			if (dayc.before(lastdatec))
				day = LastAgreementDate;
		}
		dayc = Calendar.getInstance();
		dayc.setTime(day);
		Calendar guaranteedunt = Calendar.getInstance();
		guaranteedunt.setTime(GuaranteedUntil);
		if(!isActive())
		{
			guaranteedunt.setTime(Utility.today().getTime());
			guaranteedunt.add(Calendar.YEAR, Product.GuaranteeDuration);
		}
		if (dayc.before(guaranteedunt)) { 
				day = guaranteedunt.getTime();
		}
		return day;
	}
	
	/**
	 * Counts years from activation to a reference, which is the latest of day, the guarantee end
	 * and LastAgreementDate.
	 */
	public int getAgeAt(Date day) {
		Calendar dayc = Calendar.getInstance();
		dayc.setTime(day);
		Calendar guaranteedunt = Calendar.getInstance();
		guaranteedunt.setTime(GuaranteedUntil);
		Calendar lastdatec = Calendar.getInstance();
		// no previous agreement: the day itself, which never moves the day below
		lastdatec.setTime(LastAgreementDate != null ? LastAgreementDate : day);
		Calendar activatedate = Calendar.getInstance();
		activatedate.setTime(ActivatedAt);
		if(!isActive())
		{
			activatedate.setTime(Utility.today().getTime());
			guaranteedunt.setTime(Utility.today().getTime());
			guaranteedunt.add(Calendar.YEAR, Product.GuaranteeDuration);
		}
		dayc.setTime(guaranteedunt.after(dayc) ? guaranteedunt.getTime() : day);
		dayc.setTime(lastdatec.after(dayc) ? LastAgreementDate : dayc.getTime());

		int diff = dayc.get(Calendar.YEAR) - activatedate.get(Calendar.YEAR);
		dayc.add(Calendar.YEAR, -diff);
		dayc.add(Calendar.DATE, -1);
		// A started year counts once the reference, moved back diff years and one day, is still
		// after activation. Example: activation on the 1st of a month and a reference two years
		// and two days later step back to the 2nd, which gives 3; a reference one month short of
		// two years stays 2.
		if (dayc.after(activatedate)) diff++;
		return diff;
	}

	public static enum ApplianceKind {
		Virtual, Normal, SystemProxy, Component;
	}
}
