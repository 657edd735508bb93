/*
 * Work step on a job: fault and closing codes, the inventory item, barcode, serial and quantity
 * used, labour and material charges, and start and finish times. The nested class gathers
 * closing-code names as string constants.
 */
package com.telraren.remote.stubs;

import java.io.Serializable;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class Operation extends StubBase  implements Serializable{
	private static final long serialVersionUID = -7235425409292800178L;

	public Operation() {
		super();
	}

	public Operation(SoapObject input) {
		super(input);
	}

	public String FaultCode;

	public String ClosingCode;
	public String ClosingCodeText;
	public String InventoryItemCode;
	public int InventoryItemQuantity;
	public String ReclamationCode;
	public String InventoryBarcodeNumber;
	public String MaterialSerial;
	/**
	 * Charges are float, while Cost keeps its amounts as double.
	 */
	public float LabourCharge;
	public float MaterialCharge;
	public Date Started;
	public Date Finished;
	
	/**
	 * Each constant's text is the same as its own name, so a closing code can be matched against
	 * these by plain string comparison.
	 */
	public static class ClosingCode {
		public static String WorksAgainstPayment = "WorksAgainstPayment",
				ConversionOnActivation = "ConversionOnActivation", ConversionAgainstPayment = "ConversionAgainstPayment",
				CustomerKulanz = "CustomerKulanz", ServiceEmployeeKulanz = "ServiceEmployeeKulanz",
				OrganizationKulanz = "OrganizationKulanz", TMKulanz = "TMKulanz",
				IncompleteWorksOnActivation = "IncompleteWorksOnActivation",
				ServiceKulanz = "ServiceKulanz", ResellerKulanz = "ResellerKulanz",
				ThermostatAssembly = "ThermostatAssembly",
				ThermostatAssemblyOnActivation = "ThermostatAssemblyOnActivation",
				GuaranteeWorksOnActivation = "GuaranteeWorksOnActivation",
				GuaranteeWorks = "GuaranteeWorks", RadiatorCleaning = "RadiatorCleaning",
				CustomerKulanzOnActivation = "CustomerKulanzOnActivation", Activation = "Activation",
				MaintenanceWithAggreement = "MaintenanceWithAggreement",
				MaintenanceAggreement = "MaintenanceAggreement", SparePart = "SparePart",
				SparePartKulanz = "SparePartKulanz", SparePartWarranty = "SparePartWarranty",
				ResellerKulanzOnActivation = "ResellerKulanzOnActivation",
				ExtraMaintenance = "ExtraMaintenance", AgreementGuarantee = "AgreementGuarantee",
				InstallationCheck = "InstallationCheck", PureKulanz = "PureKulanz",
				SatisfactionKulanz = "SatisfactionKulanz", TCCKulanz = "TCCKulanz",
				ThermostatSales = "ThermostatSales",ScoutControl = "ScoutControl";
	}

}
