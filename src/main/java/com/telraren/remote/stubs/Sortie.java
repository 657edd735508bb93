/*
 * Carries one service request record filled from SOAP, with charge totals, VAT, a masked phone
 * list and a one-time SMS code check computed from its fields. The SOAP constructor fills the
 * public fields by reflection and then splits the raw SMSCode text into a bare code and an expiry,
 * so later checks compare against the code alone. The totals read the Operations array and the
 * Paid fields. calculateVAT writes PaidForVat, which getTotalToCollect then adds in, so VAT must
 * be calculated before the collectable total is read.
 */
package com.telraren.remote.stubs;

import android.util.Pair;

import com.telraren.core.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Sortie extends StubBase implements Serializable {

	private static final long serialVersionUID = -2806290650668650068L;

	/**
	 * Leaves every field at its default and does no SMS code parsing.
	 */
	public Sortie() {
	}

	public Sortie(SoapObject soapObject) {
		super(soapObject);
		// The reflection pass stores the raw "code:seconds" text in SMSCode; this call replaces it
		// with the code alone and sets the expiry.
		setSMSCodeAndExpiry(SMSCode);
	}

	/**
	 * Matches an exact ClosingCode and returns false when Operations was never filled.
	 */
	public boolean HasOperation(String operationCode) {
		if (Operations == null) {
			return false;
		}

		for (final Operation operation : Operations) {
			if (operation.ClosingCode.equals(operationCode)) {
				return true;
			}
		}
		return false;
	}

	public String DefectNote;
	public String NoteHeaderID;
	public String FailureDetailID;
	public String FailurePartsID;
	public String FailurePhenomenonID;
	public String Code;
	public Date CreateDateTime;
	public Date RequestDateTime;
	public Date PlannedStartDateTime;
	public Date PlannedEndDateTime;
	public Date ActualStartDateTime;
	public Date ActualEndDateTime;
	public Date DriveStartDateTime;

	public ServiceRequestType Type;
	public String Status;
	public Operation[] Operations;
	public String Installer;
	public String Technician;
	public NVP[] AvailableClosingCodes;
	public boolean Immutable;
	public boolean IsActivation;

	public Cost Cost;
	public boolean IsCostSaved;
	public PlumbingSystemInfo PlumbingSystemInfo;

	public double Discount;
	public double PaidForTransport;
	public double PaidForLabour;
	public double PaidForVat;

	public double TaxOnService;

	public String PaymentPlanID;
	public boolean IsCompleted;
	public String Note;
	public String ServiceRequestType;
	public String Precontract;
	public String WayBillNumber;
	public int DriveStartGaugeValue;
	public int DriveEndGaugeValue;
	public boolean IsPaymentSaved;
	public String PaymentReference;
	public Customer Customer;
	public String TimeSlot;
	public boolean FlexibleTimes;
	public boolean HasInvoice;
	public String ContactPhone;
	public ErrorCode[] ErrorCodes;
	public Appliance Instance;

	public Contract Agreement;
	public String SMSCode;
	public Date SMSCodeExpiry;
	public SortieDeviceDetail DeviceDetail;
	public boolean WasDeviceUnknown;
	public String[] ApprovedControlLists;

	/**
	 * Sums material and labour for every operation, then adds the transport, labour and VAT paid;
	 * one operation of 100 + 50 with transport 20, labour 0 and VAT 30.6 gives 200.6. Returns 0
	 * when Operations is null, even if the paid fields are set.
	 */
	public double getTotalToCollect() {
		if (Operations == null) {
			return 0;
		}

		double total = 0;
		for (final Operation operation : Operations) {
			total = Double.sum(total, operation.MaterialCharge + operation.LabourCharge);
		}
		return total + PaidForTransport + PaidForLabour + PaidForVat;
	}

	/**
	 * Same sum without VAT, which is the base that calculateVAT taxes.
	 */
	public double getSubTotal() {
		if (Operations == null) {
			return 0;
		}

		double total = 0;
		for (final Operation operation : Operations) {
			total = Double.sum(total, operation.MaterialCharge + operation.LabourCharge);
		}
		return total + PaidForTransport + PaidForLabour;
	}

	/**
	 * Leaves PaidForVat unchanged when Operations is null.
	 */
	public void calculateVAT() {
		if (Operations == null) {
			return;
		}

		double total = 0;
		for (final Operation operation : Operations) {
			total = Double.sum(total, operation.MaterialCharge + operation.LabourCharge);
		}
		// A subtotal of 170 with TaxOnService 0 gives PaidForVat 30.6; with a rate of 0.08 it
		// gives 13.6.
		total = total + PaidForTransport + PaidForLabour;
		// A zero tax rate falls back to the default of 18%
		PaidForVat = total * (TaxOnService == 0 ? 0.18 : TaxOnService);
	}

	/**
	 * Collects the contact phone, then the customer's home, work and mobile numbers in that order,
	 * skipping empty values and repeats. Each kept number is paired with its masked form, masked
	 * first and full second.
	 */
	public List<Pair<String, String>> getMaskedMobilePhones() {
		final List<String> phones = new ArrayList<String>();
		if (ContactPhone != null && ContactPhone.length() > 0) {
			phones.add(ContactPhone);
		}
		if (Customer != null && Customer.Address != null) {
			final CustomerAddress address = Customer.Address;
			if (address.HomePhone != null && address.HomePhone.length() > 0 && !phones.contains(address.HomePhone)) {
				phones.add(address.HomePhone);
			}
			if (address.WorkPhone != null && address.WorkPhone.length() > 0 && !phones.contains(address.WorkPhone)) {
				phones.add(address.WorkPhone);
			}
			if (address.MobilePhone != null && address.MobilePhone.length() > 0 && !phones.contains(address.MobilePhone)) {
				phones.add(address.MobilePhone);
			}
		}

		final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		for (final String string : phones) {
			// Only numbers written with a "(5" prefix reach the result; others are dropped.
			if (string.startsWith("(5")) {
				final String masked = Utility.maskPhone(string);
				result.add(new Pair<String, String>(masked, string));
			}
		}
		return result;
	}

	/* **** SMS CODE ************************************* */
	// Expects "code:seconds", the seconds giving the validity from now
	public void setSMSCodeAndExpiry(String value) {
		// Null or empty input, or input without exactly one colon, leaves both fields unchanged; a
		// non-numeric seconds part makes Integer.parseInt throw.
		if (value == null || value.length() == 0) {
			return;
		}
		final String[] arr = value.split(":");
		if (arr.length != 2) {
			return;
		}

		SMSCode = arr[0];
		// "4821:300" stores the code 4821 and an expiry five minutes after this call.
		final int seconds = Integer.parseInt(arr[1]);
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, seconds);
		SMSCodeExpiry = calendar.getTime();
	}

	/**
	 * With no code set, any input passes; otherwise the input must equal the code exactly and the
	 * expiry must not have passed.
	 */
	public boolean checkSMSCode(String code) {
		if (SMSCode != null && SMSCode.length() > 0) {
			if (!SMSCode.equals(code)) {
				return false;
			} else {
				return !SMSCodeExpiry.before(Calendar.getInstance()
						.getTime());
			}
		} else {
			return true;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Sortie)) {
			return false;
		}
		final Sortie other = (Sortie) obj;
		// Two records are equal when their Code values match, whatever their other fields hold.
		return Code.equals(other.Code);
	}

}
