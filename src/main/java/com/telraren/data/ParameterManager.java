/*
 * Downloads named parameter tables from the server and saves each one as "<name>.xml", then
 * answers lookups from those files. Syncing runs as an AsyncTask: doInBackground walks the
 * requested names, publishing each one to the progress indicator and starting its SOAP fetch, and
 * onPostExecute hides the indicator. An AsyncTask can be executed only once, so each instance
 * serves one call to syncAllParams or syncAppSettings. The static readers need the matching file
 * to have been written by an earlier sync.
 */
package com.telraren.data;

import android.os.AsyncTask;
import android.widget.Toast;

import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.Utility;
import com.telraren.core.XMLHelper;
import com.telraren.core.XSoap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.w3c.dom.Element;

public class ParameterManager extends AsyncTask<String, String, String> {
	public static String PTechnicians = "Technicians";
	public static String PBankCards = "BankCards";
	public static String PVehicleActivityReasons = "VehicleActivityReasons";
	public static String PProducts = "Products";
	public static String PWarehouses = "Warehouses";
	public static String PFailureInfo = "FailureInfo";
	public static String PReclamations =  "Reclamations";
	public static String PPaymentPlans ="PaymentPlans";

	public static String PServiceLevelAgreements = "ServiceLevelAgreements";
	public static String PSLAProducts = "ServiceLevelAgreementProducts";
	public static String PSLAPaymentPlans = "ServiceLevelAgreementPaymentPlans";

	public static String PClosingCodes = "ClosingCodes";
	public static String PPaymentMethods = "PaymentMethods";
	public static String PAppSettings = "AppSettings";
	public static String PNoteHeaders = "NoteHeaders";
	public static String PBankCardPaymentPlans = "BankCardPaymentPlans";
	
	public static String PRequestTypes = "RequestTypes";
	public static String PErrorCodes = "ErrorCodes";
	public static String PFaultCodes = "FaultCodes";
	public static String PActivationReasons = "ActivationReasons";
	public static String PHeatingTypes = "HeatingTypes";
	
	/**
	 * "Products" maps to "Products.xml".
	 */
	public static String getFileName(String x) {
		return x + ".xml";
	}
	
	private void syncParams(final String x) {
		XSoap xsoap = new XSoap();
		// The saved file is replaced by the reply text as received; for the settings table,
		// AllowedBackwardHours is then pushed to SortieManager, and a non-numeric value is
		// ignored.
		xsoap.getXMLForX(x, new XSoap.XSoapFeedXml() {
			public void Succeeded(String xml) {
				XMLHelper.writeToFile(getFileName(x), xml);

				if (x.equals(PAppSettings)) {
					String hours  = getAppSetting("AllowedBackwardHours");
					if (hours != null) {
						try {
							SortieManager.setAllowedBackwardHours(Integer.parseInt(hours));
						} catch (Exception e) {
						}
					}
				}
			}
			
			public void Failed(Exception ex) {
				MessageFactory.showException(ex);
			}
		});
	}
	
	/**
	 * When true, the closing toast is suppressed.
	 */
	private boolean silenceMode = false;
	
	public void syncAllParams() {
		Utility.showActivityIndicator(ActivityBroker.getInstance().current(), "Sync started...");

		// AppSettings is last in this list.
		this.execute(new String[] {
				PBankCards,
				PPaymentPlans,
				PProducts,
				PReclamations,
				PServiceLevelAgreements,
				PSLAPaymentPlans,
				PSLAProducts,
				PVehicleActivityReasons,
				PWarehouses,
				PPaymentMethods,
				PNoteHeaders,
				PRequestTypes,
				PErrorCodes,
				PFaultCodes,
				PActivationReasons,
				PHeatingTypes,
				PAppSettings
			});
	}
	
	public void syncAppSettings() {
		this.silenceMode = true;
		Utility.showActivityIndicator(ActivityBroker.getInstance().current(), "Sync started...");

		this.execute(new String[] {
				PAppSettings
			});
	}




	@Override
	protected String doInBackground(String... params) {
		for (int i = 0; i < params.length; i++) {
			// Delivered to onProgressUpdate on the UI thread, which shows "Sync > " followed by
			// the name.
			publishProgress(params[i]);
			syncParams(params[i]);
			
			// Half-second pause between requests; cancellation is checked only after a name has
			// been started.
			try { Thread.sleep(500); } catch (Exception e ) {}
			
			if (isCancelled())
				break;
		}
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		Utility.changeActivityIndicatorMessage("Sync > " + values[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		Utility.hideActivityIndicator();
		
		if (!this.silenceMode)
			Toast.makeText(ActivityBroker.getInstance().current(), "Parameters updated !", Toast.LENGTH_SHORT).show();
	}




	public static boolean isValidErrorCode(String code) {
		if (code == null || code.length() == 0)
			return false;
		
		// The code is upper-cased with an English locale, so "e12" matches a stored "E12"; null or
		// empty codes return false without reading the file.
		return XMLHelper.selectDataFromXML(getFileName(PErrorCodes), "Code", code.toUpperCase(Locale.ENGLISH), "ID").length > 0;
	}
	
	public static DecimalFormat getNumberStyleOfXMLDoc(String x) {
		// Accepts "Products" or "Products.xml". Only the first character of each attribute is
		// used; an absent attribute reads as "" and indexing it throws.
		Element root = XMLHelper.getRootNodeOf(x.endsWith(".xml") ? x : getFileName(x));
		String seperator = root.getAttribute("CurrencyDecimalSeparator");
		String group = root.getAttribute("CurrencyGroupSeperator");
		DecimalFormat nf = new DecimalFormat();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator((seperator.toCharArray())[0]);
		dfs.setGroupingSeparator((group.toCharArray())[0]);
		nf.setDecimalFormatSymbols(dfs);
		return nf;
	}

	public static String getAppSetting(String setting) {
		if (setting == null || setting.length() == 0)
			return null;

		Object[] values = XMLHelper.selectDataFromXML(getFileName(PAppSettings), "Key", setting, "Value");

		// Returns the first Value of a row whose Key matches, or null when none does.
		return (values.length == 0) ? null : (String)values[0];
	}

	public static int getAppSettingInt(String setting) {
		String value = getAppSetting(setting);
		// A missing setting gives 0; non-numeric text throws NumberFormatException.
		return (value != null) ? Integer.parseInt(value) : 0;
	}

	public static boolean getAppSettingBool(String setting) {
		String value = getAppSetting(setting);
		// A missing setting gives false; only "true", in any letter case, gives true.
		return (value != null) ? Boolean.parseBoolean(value) : false;
	}
}
