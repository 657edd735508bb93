/*
 * Downloads and reads the same parameter tables as ParameterManager, but chains the fetches
 * through SOAP callbacks instead of an AsyncTask. Names are pushed onto a stack, and syncParams
 * pops one, fetches it, and calls itself from both the success and failure callbacks until the
 * stack is empty, then hides the indicator. Replies that do not start with "<" are treated as
 * compressed and unpacked before saving. A failed table is reported and skipped, so one error does
 * not stop the rest.
 */
package com.telraren.data;

import android.widget.Toast;

import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.Utility;
import com.telraren.core.XMLHelper;
import com.telraren.core.XSoap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import org.kobjects.base64.Base64;
import org.w3c.dom.Element;

public class ParameterManager2 {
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
	 * The stack pops from the end of this list, so HeatingTypes is fetched first and AppSettings
	 * last.
	 */
	public static String[] XFiles = {
		PAppSettings,
		PPaymentMethods,		

		PBankCards,
		PPaymentPlans,
		PProducts,
		PReclamations,
		PServiceLevelAgreements,
		PSLAPaymentPlans,
		PSLAProducts,
		PVehicleActivityReasons,
		PWarehouses,
		PTechnicians,

		PNoteHeaders,
		PRequestTypes,
		PErrorCodes,
		PFaultCodes,
		PActivationReasons,
		PHeatingTypes
	};
	
	public static String getFileName(String x) {
		return x + ".xml";
	}
	
	/**
	 * An empty stack is the only stop condition, and the only place where the indicator is hidden
	 * and the closing toast shown.
	 */
	private void syncParams(final Stack<String> xstack) {
		if (xstack.isEmpty()) {
			Utility.hideActivityIndicator();
			if (!this.silenceMode) 
				MessageFactory.showToast("Parameters updated !", Toast.LENGTH_SHORT);
			return;
		}
		
		final String x = xstack.pop();
		Utility.changeActivityIndicatorMessage("Sync > " + x);

		XSoap xsoap = new XSoap();
		xsoap.getXMLForX(x, new XSoap.XSoapFeedXml() {
			public void Succeeded(String xml) {
				try {
					// Plain XML is saved as received; anything else goes through decompress, so a
					// payload of four decoded bytes or fewer is saved as an empty file.
					if (!xml.startsWith("<"))
						xml = decompress(xml);
				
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
				} catch (IOException e) {
					e.printStackTrace();
				}

				syncParams(xstack);
			}

			public void Failed(Exception ex) {
				ex.printStackTrace();
				MessageFactory.showException(ex);
				// Continuing after a failure keeps the chain moving, so the indicator is still
				// hidden when the stack empties.
				syncParams(xstack);
			}
		});
	}

	
	/**
	 * Names are pushed in array order, so the last one is processed first.
	 */
	void doSync(String[] files) {
		Utility.showActivityIndicator(ActivityBroker.getInstance().current(), "Sync started...");

		Stack<String> stack = new Stack<String>();
		for (int i=0; i < files.length; i++)
			stack.add(files[i]);

		syncParams(stack);
	}

	
	private boolean silenceMode = false;
	
	public void syncAllParams() {
		this.silenceMode = false;
		doSync(XFiles);
	}

	
	public void syncAppSettings() {
		// The flag covers the whole chain, because the empty-stack branch reads it only when the
		// chain ends.
		this.silenceMode = true;
		
		// PaymentMethods is fetched first, AppSettings second.
		doSync(new String[] {
			PAppSettings,
			PPaymentMethods
		});
	}




	public static boolean isValidErrorCode(String code) {
		if (code == null || code.length() == 0)
			return false;
		
		// Upper-cased with an English locale before lookup; null or empty returns false.
		return XMLHelper.selectDataFromXML(getFileName(PErrorCodes), "Code", code.toUpperCase(Locale.ENGLISH), "ID").length > 0;
	}
	
	public static DecimalFormat getNumberStyleOfXMLDoc(String x) {
		// Only the first character of each attribute is used; an absent attribute reads as "" and
		// indexing it throws.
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

		// First matching Value, or null.
		return (values.length == 0) ? null : (String)values[0];
	}

	public static int getAppSettingInt(String setting) {
		String value = getAppSetting(setting);
		// A missing setting gives 0; non-numeric text throws.
		return (value != null) ? Integer.parseInt(value) : 0;
	}

	public static boolean getAppSettingBool(String setting) {
		String value = getAppSetting(setting);
		// A missing setting gives false.
		return (value != null) ? Boolean.parseBoolean(value) : false;
	}

	
	
	// Payload is Base64 text; the first 4 bytes are skipped before the gzip stream
	public static String decompress(String xml) throws IOException {
		byte[] zippedData = Base64.decode(xml);
    	
		if (zippedData.length > 4) {
			// Offset 4 and length minus 4 pass only the bytes after the header to the gzip reader,
			// e.g. 100 decoded bytes give 96 gzip bytes.
			GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(zippedData, 4, zippedData.length - 4));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			int b = 0;
			// Copies one byte at a time until read returns -1 at the end of the stream.
			while (b!=-1) {
				b = gunzip.read();
				if (b!=-1) {
					out.write(b);
				}
			}
			
			gunzip.close();
			out.close();			
			// The unpacked bytes are decoded as UTF-8.
			return new String(out.toByteArray(), "UTF-8");
		} else {
			//no content or invalid data
			return "";
		}
	}

	static byte[] decompress() {
		return null;
	}
}
