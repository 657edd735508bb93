/*
 * Builds SOAP requests for the back-end web service and passes each one to the shared XSoapEngine
 * singleton to be sent. Each public method creates a ksoap2 SoapObject named after one remote
 * operation, using the same service namespace every time, adds any named properties and calls one
 * of the engine's issueCall variants. For asynchronous calls, the variant matches the type of
 * callback passed in, so the reply reaches the caller as a WebMethodResult, a raw SoapObject, a
 * plain Object or an XML string. A few methods call the engine synchronously and return a
 * WebMethodResult or an AutoCallResult directly. Stub objects become nested SoapObjects through
 * their ToSoapObject methods, and arrays go through the string and integer array serializers.
 */
package com.telraren.core;

import android.util.Log;

import com.telraren.data.DataChangeNotifier;
import com.telraren.remote.stubs.ApplianceAddress;
import com.telraren.remote.stubs.AutoCallResult;
import com.telraren.remote.stubs.BillingInfo;
import com.telraren.remote.stubs.Customer;
import com.telraren.remote.stubs.Invoice;
import com.telraren.remote.stubs.PayBox;
import com.telraren.remote.stubs.SlotInfo;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.StockTransfer;
import com.telraren.remote.stubs.StructuralAddress;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Has no instance fields, so any instance behaves the same as any other. Every method looks up the
 * engine through XSoapEngine.instance() at the moment it is called.
 */
public class XSoap {

	/**
	 * These are the remote operation names sent as the SOAP method name. The server sees the
	 * string value, not the constant's name: M_QUERY_SERVICES sends GetSorties, M_ASSIGN_SORTIE
	 * sends CreateSortieManual and M_QUERY_APPLIANCE sends QueryProductInstance. Several methods
	 * below write the same operation name as an inline literal instead of using the constant, so
	 * renaming a value here also means changing those literals.
	 */
	static final String M_StartOff = "StartOff";
	static final String M_Logon = "Logon";
	static final String M_GET_CITIES = "GetCities";
	static final String M_QUERY_SERVICES = "GetSorties";
    static final String M_QUERY_UNASSIGNED_SERVICES = "QueryUnassignedSorties";
	static final String M_GET_APPLIANCE_ADDRESS = "GetApplianceAddress";
	static final String M_UPDATE_APPLIANCE_ADDRESS = "UpdateApplianceAddress";
	static final String M_GET_CHILDREN_OF = "GetChildrenOf";
	static final String M_UPDATE_SORTIE_PLANNED_TIME = "UpdateSortiePlannedDate";
	/**
	 * This value is only a prefix. getXMLForX appends a suffix to an identical literal to form the
	 * full operation name.
	 */
	static final String M_GET_XML_FOR_X = "GetXMLFor";
	static final String M_QUERY_INVENTORY = "QueryInventory";
	static final String M_CHECK_INVENTORY_ITEM = "CheckInventoryItem";
	static final String M_GET_NEW_PENDING_RECEIVINGS = "GetNewPendingReceivings";
	static final String M_QUERY_TRANSFERS = "QueryTransfers";
	static final String M_CONFIRM_RECEIVING = "ConfirmReceiving";
	static final String M_COMPLETE_SORTIE = "CompleteSortie";
	static final String M_CHECK_SORTIE_PRICE = "CheckSortiePrice";
	static final String M_COLLECT_SORTIE_PAYMENT = "CollectSortiePayment";
	static final String M_CREATE_INVOICE = "CreateInvoice";
	static final String M_APPROVE_INVOICE = "ApproveInvoice";
    static final String M_CHECK_COLLECTION = "CheckCollection";
    static final String M_QUERY_MANUAL_SERVICES = "GetManualSorties";
    static final String M_QUERY_APPLIANCE = "QueryProductInstance";
    static final String M_UPDATE_MANUAL_SORTIE_PLANNED_TIME = "UpdateManualSortiePlannedDate";
    static final String M_SAVE_CUSTOMER = "CreateOrUpdateCustomer";
    static final String M_ASSIGN_SORTIE = "CreateSortieManual";
    static final String M_IS_SUPERVISOR = "IsSupervisor";
    static final String M_CreateReturnOrder = "CreateReturnOrder";
    static final String M_ChangePwd = "ChangePwd";
    static final String M_QueryDeclinedParts = "QueryDeclinedParts";
    static final String M_ObjectToDeclinedPart = "ObjectToDeclinedPart";
    static final String M_QueryZReport = "QueryZReport";
    static final String M_FollowUpSortie = "CreateFollowUpSortie";
    static final String M_RequestUpgrade = "RequestUpgrade";
    static final String M_GetReturnOrderOutput = "GetReturnOrderOutput";
    static final String M_GetContractPrintout = "GetContractPrintout";
    static final String M_GetStructuralAddress = "GetStructuralAddress";
    static final String M_UpdateStructuralAddress = "UpdateStructuralAddress";
    static final String M_CREATE_VAN_ACTIVITY = "CreateVehicleActivity";

    static final String M_ChangeDeviceInfo = "ChangeDeviceInfo";

    static final String M_GetLastNCompletedSortiesOfInstance = "GetLastNCompletedSortiesOfInstance";
    static final String M_GetPlacesUnder = "GetPlacesUnder";
    static final String M_GetManualSortiesCount = "GetManualSortiesCount";
    static final String M_GetCommisioningDocument = "GetCommisioningDocument";
    static final String M_CallCustomer = "CallCustomer";
    static final String M_CancelCustomerCall = "CancelCustomerCall";
    static final String M_AuthorizeSortie = "AuthorizeSortie";
    static final String M_GetRequiredDeviceDetails = "GetRequiredDeviceDetails";
    static final String M_GetApplicableDiscounts = "GetApplicableDiscounts";
    static final String M_EnsureCollection = "EnsureCollection";
    static final String M_GetDevicesToFollowUpSortie = "GetDevicesToFollowUpSortie";
    static final String M_GetBonusData = "GetBonusData";
    static final String M_AuthorizeDevice = "AuthorizeDevice";
    static final String M_UpdateSortieTimeSlot = "UpdateSortieTimeSlot";
    static final String M_GetPendingPaymentLink = "GetPendingPaymentLink";
    static final String M_GetPhoneNumbers = "GetPhoneNumbers";
    static final String M_ResendSMSCode = "ResendSMSCode";
    static final String M_GetSortieReceipt = "GetSortieReceipt";

    static final String M_GET_LAST_COMPLETED_SORTIE = "GetLastCompletedSortie";

    static final String M_AutoCallCustomer = "AutoCallCustomer";
    static final String M_CREATE_INVENTORY_ORDER = "CreateInventoryOrder";
    static final String M_CREATE_TRANSFER = "CreateTransfer";
    static final String M_ChangeSortieOwnership = "ChangeSortieOwnership";
    static final String M_CheckAutoRenewalAuth = "CheckAutoRenewalAuth";
    static final String M_DISPATCH_SERVICE = "DispatchSortie";
    static final String M_DO_CONTRACT_SALES = "DoContractSales";
    static final String M_EnsureInventoryItemNotExistInKit = "EnsureInventoryItemNotExistInKit";
    static final String M_EvaluateContractSales = "EvaluateContractSales";
    static final String M_GetApplianceHistory = "GetApplianceHistory";
    static final String M_GetBillingInfo = "GetBillingInfo";
    static final String M_GetControlLists = "GetControlLists";
    static final String M_GetEligibleContracts = "GetEligibleContracts";
    static final String M_GetFilesUploadedInBackOffice = "GetFilesUploadedInBackOffice";
    static final String M_GetMaxWarrantyWarning = "GetMaxWarrantyWarning";
    static final String M_GetPaymentOptions = "GetPaymentOptions";
    static final String M_GetPlumbingSystems = "GetPlumbingSystems";
    static final String M_GetProductDocuments = "GetProductDocuments";
    static final String M_GetSortieNotes = "GetSortieNotes";
    static final String M_GetTimeSlots = "GetTimeSlots";
    static final String M_GetUnreadMessages = "GetUnreadMessages";
    static final String M_GetZReport = "GetZReport";
    static final String M_IsSortieClosable = "IsSortieClosable";
    static final String M_IssueInvoice = "IssueInvoice";
    /**
     * The constant's name and value differ; the operation actually sent is MarkAsRead.
     */
    static final String M_MarkMessageAsRead = "MarkAsRead";
    static final String M_QueryAutoCallResult = "QueryAutoCallResult";
    static final String M_QueryDevice = "QueryDevice";
    static final String M_QueryMaterialPrice = "QueryMaterialPrice";
    static final String M_QueryPendingReplacedParts = "QueryPendingReplacedParts";
    static final String M_QueryRelevantMaterials = "QueryRelevantMaterials";
    static final String M_QueryRelevantReclamations = "QueryRelevantReclamations";
    static final String M_QueryReplacedParts = "QueryReplacedParts";
    static final String M_QuerySpecialWarnings = "QuerySpecialWarnings";
    static final String M_RequestAutoRenewalAuth = "RequestAutoRenewalAuth";
    static final String M_ResetSortieStatus = "ResetSortieStatus";
    static final String M_SAVE_OWN_SIGNATURE = "SaveOwnSignature";
    static final String M_SAVE_SORTIE_CHARGES = "SaveSortieCharges";
    static final String M_SAVE_SORTIE_PRINTOUT = "SaveSortiePrintout";
    static final String M_SaveBillingInfo = "SaveBillingInfo";
    static final String M_SaveFile = "SaveFile";
    static final String M_SayIdle = "SayIdle";
    static final String M_VerifySerialNumber = "VerifySerialNumber";

    /**
     * Sends a login request whose only property is hash. The username, password and push token are
     * handed to the engine through setAuthBox and are not added to the request.
     */
    public void logon(String username, String pwd, String pushNotificationToken, final XSoapFeed f){

		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_Logon);
		XSoapEngine.instance().setAuthBox(username, pwd, pushNotificationToken);
		// getToken is read only after setAuthBox has run on the line above, so the hash is taken
		// from the engine once the new credentials are in place. Null is passed where
		// issueCallWithOut takes its out map.
		Request.addProperty("hash", XSoapEngine.instance().getToken());
		
		XSoapEngine.instance().issueCall(Request, null, f);
	}
	
	/**
	 * Sends only the new password. No user name or old password is added to this request.
	 */
	public void changePwd(String newPwd, final XSoapFeed f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_ChangePwd);
		
		Request.addProperty("newPwd", newPwd);
		XSoapEngine.instance().issueCall(Request, null, f);
	}
	
	/**
	 * Calls GetSorties for the given start date through the raw-with-out path. The caller's out
	 * map is handed to the engine, and Succeeded receives the raw SoapObject together with a
	 * HashMap<String,Object>.
	 */
	public void queryServices(Date date, HashMap<String, Object> out, final XSoapFeedRawWithOut f) {
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QUERY_SERVICES);
		
		Request.addProperty("startDate", date);
		// This fixed version literal is sent on every GetSorties call made through this method; it
		// is not read from anywhere else.
		Request.addProperty("version", "5.0.0.0");
		
		XSoapEngine.instance().issueCallRawWithOut(Request, f, out);
	}
	
	/**
	 * The parameter named serialNumber is sent under the property name productInstanceID. The
	 * reply reaches the callback as an unparsed SoapObject.
	 */
	public void getApplianceAddress(String serialNumber, final XSoapFeedRaw f) {
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GET_APPLIANCE_ADDRESS);
		
		Request.addProperty("productInstanceID", serialNumber);
		XSoapEngine.instance().issueCallRaw(Request, f);
	}

    /**
     * Takes no arguments. The whole reply SoapObject is passed to the callback.
     */
    public void getCities(final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GET_CITIES);

        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * level is sent as typeNumber and parentId as addressUnitID. Both go out as given, with no
     * range check on level.
     */
    public void getChildrenOf(int level, String parentId, final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GET_CHILDREN_OF);

        Request.addProperty("typeNumber", level);
        Request.addProperty("addressUnitID", parentId);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

	
	/**
	 * Sends the sortie code as code and the new time as a Date under plannedDate.
	 * updateManualSortiePlannedTime sends the same two property names to a different operation.
	 */
	public void updatePlannedTime(String sortieCode, Date timeSlotValue, final XSoapFeed f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_UPDATE_SORTIE_PLANNED_TIME);
		
		Request.addProperty("code", sortieCode);
		Request.addProperty("plannedDate", timeSlotValue);
		XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * The address stub is serialized through ApplianceAddress.ToSoapObject and sent as
     * addressProxy next to productInstanceID. address must be non-null, because ToSoapObject is
     * invoked on it before the call is issued.
     */
    public void updateApplianceAddress(String applianceId, ApplianceAddress address, final XSoapFeed f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_UPDATE_APPLIANCE_ADDRESS);

        Request.addProperty("productInstanceID", applianceId);

        try {
            Request.addProperty("addressProxy", address.ToSoapObject());
        } catch (IllegalAccessException e1) {

        }
        XSoapEngine.instance().issueCall(Request, null, f);
    }

	
	/**
	 * The operation name is built at run time by appending x_name to the GetXMLFor prefix: an
	 * x_name of Cities calls GetXMLForCities. No properties are added. XSoapFeedXml has a String
	 * Succeeded method and a Failed method.
	 */
	public void getXMLForX(String x_name, final XSoapFeedXml f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", "GetXMLFor" + x_name);
		
		XSoapEngine.instance().issueCallReturningXML(Request, f);
	}
	
	/**
	 * Looks up one material in one warehouse. warehouseId goes out as warehouseID and materialCode
	 * as inventoryCode.
	 */
	public void queryInventory(String warehouseId, String materialCode, final XSoapFeed f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QUERY_INVENTORY);
		
		Request.addProperty("warehouseID", warehouseId);
		Request.addProperty("inventoryCode", materialCode);
		XSoapEngine.instance().issueCall(Request, null, f);
		
	}
	
	/**
	 * Sends one scanned barcode under barcodeNumber. The answer arrives as a WebMethodResult
	 * through XSoapFeed.
	 */
	public void checkStockItem(String barcode, final XSoapFeed f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CHECK_INVENTORY_ITEM);
		
		Request.addProperty("barcodeNumber", barcode);
		XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * The inline operation name equals M_EnsureInventoryItemNotExistInKit. The barcode is sent
     * under the property name code.
     */
    public void ensureInventoryItemNotExistInKit(String barcode, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "EnsureInventoryItemNotExistInKit");

        Request.addProperty("code", barcode);
        XSoapEngine.instance().issueCall(Request, null, f);
    }
	
	/**
	 * waybillNumber goes out as wayBillNumber and destinationWareHouseID as destinationID.
	 * Barcodes and quantities are serialized as two independent array properties, spBarcodeNumbers
	 * and quantities, each in the order the caller supplied.
	 */
	public void createTransfer(String waybillNumber, String destinationWareHouseID, String[] barcodes, int[] quantities, final XSoapFeed f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CREATE_TRANSFER);
		
		Request.addProperty("wayBillNumber", waybillNumber);
		Request.addProperty("destinationID", destinationWareHouseID);
		
		// ToPropertyInfo wraps the whole array in one named property. That is why the
		// single-argument addProperty overload is used here instead of the name-and-value form.
		StringArraySerializer sas = new StringArraySerializer();
		Request.addProperty(sas.ToPropertyInfo("spBarcodeNumbers", barcodes));
		
		IntegerArraySerializer ias = new IntegerArraySerializer();
		Request.addProperty(ias.ToPropertyInfo("quantities", quantities));
		
		XSoapEngine.instance().issueCall(Request, null, f);
	}
	
	/**
	 * The order date is new Date() taken while the request is built, not a value from the caller,
	 * so the device clock decides the date sent.
	 */
	public void createInventoryOrder(String[] barcodes, int[] quantities, final XSoapFeed f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CREATE_INVENTORY_ORDER);
		
		// Setting the date here means two orders built a moment apart carry slightly different
		// dates even with identical items.
		Request.addProperty("date", (new Date()));
		
		StringArraySerializer sas = new StringArraySerializer();
		Request.addProperty(sas.ToPropertyInfo("itemCodes", barcodes));
		
		IntegerArraySerializer ias = new IntegerArraySerializer();
		Request.addProperty(ias.ToPropertyInfo("quantities", quantities));
		
		XSoapEngine.instance().issueCall(Request, null, f);
	}
	
	/**
	 * Sends the ID of every StockTransfer currently held by the receiving notifier as
	 * existentIdentities. With three cached transfers the request carries a three-element array;
	 * with none it carries an empty array. The trailing true selects the three-argument
	 * issueCallRaw overload.
	 */
	public void getNewReceivings(final XSoapFeedRaw f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GET_NEW_PENDING_RECEIVINGS);
		ArrayList<String> existentIdentities = new ArrayList<String>();
		// getAll is read once, here. Transfers added to the notifier after this loop are not part
		// of this request.
		for(StockTransfer row : DataChangeNotifier.receivingNotifier().getAll()){
			existentIdentities.add(row.ID);
		}
		StringArraySerializer sas = new StringArraySerializer();
		// The array is sized to the list, so toArray fills this array in place rather than
		// allocating a new one.
		String[] arr = new String[existentIdentities.size()];
		Request.addProperty(sas.ToPropertyInfo("existentIdentities", existentIdentities.toArray(arr)));
		
		XSoapEngine.instance().issueCallRaw(Request, f, true);
	}
	
	/**
	 * Sends the two dates as startDate and endDate. queryInTransfers is fixed to true in this
	 * method; no parameter lets a caller send false.
	 */
	public void queryReceivings(Date dateFrom, Date dateTo, final XSoapFeedRaw f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QUERY_TRANSFERS);
		
		Request.addProperty("startDate", dateFrom);
		Request.addProperty("endDate", dateTo);
		Request.addProperty("queryInTransfers", true);
		XSoapEngine.instance().issueCallRaw(Request, f);

	}
	
	/**
	 * wayBillNumber is sent as transferID, inventoryItemCodes as materialCodes and
	 * faultyQuantities as scrapQuantities.
	 */
	public void confirmReceiving(String wayBillNumber, String[] inventoryItemCodes, int[] healthyQuantities, int[] faultyQuantities, final XSoapFeed f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CONFIRM_RECEIVING);
		
		Request.addProperty("transferID", wayBillNumber);
		
		StringArraySerializer sas = new StringArraySerializer();
		Request.addProperty(sas.ToPropertyInfo("materialCodes", inventoryItemCodes));
		
		IntegerArraySerializer ias = new IntegerArraySerializer();
		// One IntegerArraySerializer instance builds both quantity properties, healthy first and
		// scrap second.
		Request.addProperty(ias.ToPropertyInfo("healthyQuantities", healthyQuantities));
		Request.addProperty(ias.ToPropertyInfo("scrapQuantities", faultyQuantities));
		
		XSoapEngine.instance().issueCall(Request, null, f);
	}
	
	/**
	 * Sends the whole sortie, serialized by Sortie.ToSoapObject, under proxy. The callback type
	 * has a Failed method as well as Succeeded.
	 */
	public void completeSortie(Sortie sortie, final XSoapFeedHandlingException f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_COMPLETE_SORTIE);
		
		try {
			Request.addProperty("proxy", sortie.ToSoapObject());
		} catch (IllegalAccessException e) {

		}
		XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * Parameter names differ from wire names: reasonCode goes out as discountID, finalPrice as
     * discount and altPrice as requestAuthCode. The three scalar properties are added before the
     * serialized sortie, and ksoap2 writes properties in the order they are added.
     */
    public void saveSortieCharges(Sortie soap, String reasonCode, double finalPrice, boolean altPrice, final XSoapFeedHandlingException f){
		// The inline operation name equals the value of M_SAVE_SORTIE_CHARGES.
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", "SaveSortieCharges");

        Request.addProperty("discountID", reasonCode);
        Request.addProperty("discount", finalPrice);
        Request.addProperty("requestAuthCode", altPrice);
		
		try {
			Request.addProperty("proxy", soap.ToSoapObject());
		} catch (IllegalAccessException e) {

		}
		XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * Sends only sortieCode. The reply comes back as a raw SoapObject. The inline name matches
     * M_GetBillingInfo.
     */
    public void getBillingInfo(String sortieCode, final XSoapFeedRaw f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", "GetBillingInfo");
		Request.addProperty("sortieCode", sortieCode);
		XSoapEngine.instance().issueCallRaw(Request, f);
	}

    /**
     * Sends customerId as customerID, sortieId as sortieCode and the billing stub, serialized by
     * ToSoapObject, as billingInfo. The inline name matches M_SaveBillingInfo.
     */
    public void saveBillingInfo(String customerId, String sortieId, BillingInfo billingInfo, final XSoapFeedHandlingException f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "SaveBillingInfo");
        Request.addProperty("customerID", customerId);
        Request.addProperty("sortieCode", sortieId);
        try {
            Request.addProperty("billingInfo", billingInfo.ToSoapObject());
        } catch (IllegalAccessException e) {

        }
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Only sortie.Code is read from the sortie; none of its other fields go with this request.
     * paymentPlanID and isOtherCard are added under their own names.
     */
    public void checkSortiePrice(Sortie sortie, String paymentPlanID, boolean isOtherCard, final XSoapFeedHandlingException f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CHECK_SORTIE_PRICE);

		Request.addProperty("sortieCode", sortie.Code);

        //checkSortiePrice.paymentPlanID
        Request.addProperty("paymentPlanID", paymentPlanID);
        Request.addProperty("isOtherCard", isOtherCard);

        XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * Sends the sortie code as code and the serialized pay box as payBox, with a capital B.
     * checkCollection, doContractSales, ensureCollection and getPaymentOptions spell the property
     * paybox.
     */
    public void collectSortiePayment(Sortie sortie, PayBox payBox, final XSoapFeedHandlingException f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_COLLECT_SORTIE_PAYMENT);
        Request.addProperty("code", sortie.Code);
        try {
            Request.addProperty("payBox", payBox.ToSoapObject());
        } catch (IllegalAccessException e) {

        }
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * issueInvoice sends the same four fields to IssueInvoice, without contractCodes. The out map,
     * typed with Class values, goes to issueCallWithOut, and Succeeded receives a
     * HashMap<String,Object> next to the WebMethodResult.
     */
    @Deprecated
	public void createInvoice(boolean eBill, String eBillNote, String invoiceCode, String sortieCode, String[] contractCodes, HashMap<String,Class<?> >out, final XSoapFeedWithOut f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CREATE_INVOICE);

        //CreateInvoice.eBill
		Request.addProperty("eBill", eBill);

        //CreateInvoice.Note
		Request.addProperty("eBillNote", eBillNote);

        //CreateInvoice.InvoiceCode
		Request.addProperty("invoiceNumber",invoiceCode);

        //CreateInvoice.SortieCode
		Request.addProperty("sortieCode", sortieCode);

		// contractCodes is serialized as one string-array property. A zero-length array still adds
		// the property.
		StringArraySerializer sas = new StringArraySerializer();
		Request.addProperty(sas.ToPropertyInfo("contractCodes", contractCodes));
		

		XSoapEngine.instance().issueCallWithOut(Request, out, f);
	}

	/**
	 * Builds the same request as createInvoice minus contractCodes and sends it to IssueInvoice.
	 * invoiceCode goes out as invoiceNumber, and the out map is passed through to the engine
	 * unchanged.
	 */
	public void issueInvoice(boolean eBill, String eBillNote, String invoiceCode, String sortieCode, HashMap<String,Class<?> >out, final XSoapFeedWithOut f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_IssueInvoice);

        //IssueInvoice.eBill
		Request.addProperty("eBill", eBill);

        //IssueInvoice.Note
		Request.addProperty("eBillNote", eBillNote);

        //IssueInvoice.InvoiceCode
		Request.addProperty("invoiceNumber",invoiceCode);

        //IssueInvoice.SortieCode
		Request.addProperty("sortieCode", sortieCode);

		XSoapEngine.instance().issueCallWithOut(Request, out, f);
	}
	
	/**
	 * Sends invoice.Code as invoiceNumber and the whole invoice, serialized by ToSoapObject, as
	 * proxy. invoice must be non-null, because Code is read first.
	 */
	public void approveInvoice(Invoice invoice, final XSoapFeed f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_APPROVE_INVOICE);

        //ApproveInvoice.InvoiceCode
		Request.addProperty("invoiceNumber", invoice.Code);

        //ApproveInvoice.Invoice
		try {
			Request.addProperty("proxy", invoice.ToSoapObject());
		} catch (IllegalAccessException e) {

		}

		XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * Sends sortie.Code as sortieCode and the serialized pay box as paybox. Both arguments must be
     * non-null, because a field of one and a method of the other are used before the call is
     * issued.
     */
    public void checkCollection(Sortie sortie, PayBox paybox, final XSoapFeed f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CHECK_COLLECTION);

        //CheckCollection.SortieCode
        Request.addProperty("sortieCode", sortie.Code);

        //CheckCollection.Paybox
        try {
            Request.addProperty("paybox", paybox.ToSoapObject());
        } catch (IllegalAccessException e) {

        }

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Reads sortie.Instance.ID as well as sortie.Code. A sortie whose Instance is null throws
     * NullPointerException here, before any request is sent.
     */
    public void doContractSales(Sortie sortie, PayBox paybox, final XSoapFeed f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_DO_CONTRACT_SALES);

        //DoContractSales.SortieCode
        Request.addProperty("sortieCode", sortie.Code);

        //DoContractSales.ProductInstanceID
        Request.addProperty("productInstanceID", sortie.Instance.ID);

        //DoContractSales.Paybox
        try {
            Request.addProperty("paybox", paybox.ToSoapObject());
        } catch (IllegalAccessException e) {

        }

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Lists manual sorties from the given start date, sent as startDate. The reply is delivered as
     * a raw SoapObject.
     */
    public void queryManualServices(Date from, final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QUERY_MANUAL_SERVICES);
		
		Request.addProperty("startDate", from);
		XSoapEngine.instance().issueCallRaw(Request, f);
	}

    /**
     * Sends serialNumber and manualSortieCode to QueryProductInstance. The answer comes back as a
     * WebMethodResult.
     */
    public void queryAppliance(String serialNumber, String manualSortieCode, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QUERY_APPLIANCE);

        //QueryProductInstance.SerialNumber
        Request.addProperty("serialNumber", serialNumber);

        //QueryProductInstance.ManualSortieCode
        Request.addProperty("manualSortieCode", manualSortieCode);
		
		XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * Mirrors updatePlannedTime, using the same code and plannedDate properties, but calls
     * UpdateManualSortiePlannedDate.
     */
    public void updateManualSortiePlannedTime(String sortieCode, Date time, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_UPDATE_MANUAL_SORTIE_PLANNED_TIME);

        //UpdateManualSortiePlannedTime.Code
        Request.addProperty("code", sortieCode);

        //UpdateManualSortiePlannedTime.PlannedTimeSlot
        Request.addProperty("plannedDate", time);

		XSoapEngine.instance().issueCall(Request, null, f);
    }


    /**
     * The customer is serialized as cp. instanceId is sent as productInstanceID and addNew as
     * isNewCustomer, all to CreateOrUpdateCustomer.
     */
    public void saveCustomer(Customer proxy, String instanceId, boolean addNew, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_SAVE_CUSTOMER);

        //SaveCustomer.Proxy
		try {
			Request.addProperty("cp", proxy.ToSoapObject());
		} catch (IllegalAccessException e) {

		}
		
		Request.addProperty("productInstanceID", instanceId);
        Request.addProperty("isNewCustomer", addNew);

        XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * Sends manualSortieCode and the appliance ID, as productInstanceID, to CreateSortieManual.
     */
    public void assignSortie(String manualSortieCode, String instanceId, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_ASSIGN_SORTIE);

		Request.addProperty("manualSortieCode", manualSortieCode);
		
		Request.addProperty("productInstanceID", instanceId);

        XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * No properties are added; the request carries only the operation name IsSupervisor.
     */
    public void isSupervisor(final XSoapFeed f){
    	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_IS_SUPERVISOR);
        
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Sends a single Date, under the property name date, to QueryUnassignedSorties.
     */
    public void queryUnassignedServices(Date onDate, final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QUERY_UNASSIGNED_SERVICES);

        //QueryUnassignedServices.Date
        Request.addProperty("date", onDate);
        
		XSoapEngine.instance().issueCallRaw(Request, f);
	}

    /**
     * Sends sortieCode and techCode, under the same names, to DispatchSortie.
     */
    public void dispatchService(String sortieCode, String techCode, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_DISPATCH_SERVICE);

        //DispatchService.Code
        Request.addProperty("sortieCode", sortieCode);

        //DispatchService.TechCode
        Request.addProperty("techCode", techCode);

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * kind goes out as reason, start and end as driveStartDateTime and driveEndDateTime, the two
     * gauge readings as driveStartGaugeValue and driveEndGaugeValue, and note as description. The
     * gauge values are plain ints and are not compared with each other here.
     */
    public void createVanActivity(String kind, Date start, Date end,
                                  int startGauge, int endGauge, String note, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CREATE_VAN_ACTIVITY);

        //VanActivity.Kind
        Request.addProperty("reason", kind);
        Request.addProperty("driveStartDateTime", start);
        Request.addProperty("driveEndDateTime", end);
        Request.addProperty("driveStartGaugeValue", startGauge);
        Request.addProperty("driveEndGaugeValue", endGauge);

        Request.addProperty("description", note);

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Takes no arguments. The raw reply goes to the callback.
     */
    public void getLastCompletedSortie(final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GET_LAST_COMPLETED_SORTIE);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * Returns the engine's WebMethodResult directly instead of using a callback, so the caller
     * waits for the call to finish. The signature bytes go out as signatureData.
     */
    public WebMethodResult saveOwnSignature(byte[] signature) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", "SaveOwnSignature");
        Request.addProperty("signatureData", signature);

        return XSoapEngine.instance().issueCall(Request, null, true);
    }

    /**
     * Sends sortieID as sortieCode, the printout text and the customer signature bytes, and
     * returns the WebMethodResult directly.
     */
    public WebMethodResult saveSortiePrintout(String sortieID, String printout, byte[] signature) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", "SaveSortiePrintout");
        Request.addProperty("sortieCode", sortieID);
        Request.addProperty("printout", printout);
        Request.addProperty("customerSignature", signature);
        
        return XSoapEngine.instance().issueCall(Request, null, true);
    }

    /**
     * quantity is sent as an int next to sortieCode. The reply reaches Succeeded as a plain Object
     * through the primitive path, with Failed available for errors.
     */
    public void getSortieReceipt(String sortieID, int quantity, final XSoapFeedPrimitive f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetSortieReceipt);
        Request.addProperty("sortieCode", sortieID);
        Request.addProperty("quantity", quantity);
        
        XSoapEngine.instance().issueCallRawPrimitive(Request, f);
    }

    /**
     * No properties are added. The inline name matches M_SayIdle.
     */
    public void sayIdle(final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "SayIdle");
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Uses the feed type that has a Failed method, unlike queryZReport, which sends a date to
     * QueryZReport through a plain XSoapFeed.
     */
    public void getZReport(final XSoapFeedHandlingException f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", "GetZReport");
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Calls GetReturnOrderOutput with no arguments and delivers the reply as a plain Object.
     */
    public void getLastReturnReport(final XSoapFeedPrimitive f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetReturnOrderOutput);
        XSoapEngine.instance().issueCallRawPrimitive(Request, f);
    }

    /**
     * Sends the sortie code as code and minutes as an int, and returns the result directly.
     * queryAutoCallResult takes a call ID and reads back an AutoCallResult.
     */
    public WebMethodResult autoCallCustomer(String sortieCode, int minutes) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_AutoCallCustomer);
        Request.addProperty("code", sortieCode);
        Request.addProperty("minutes", minutes);
        return XSoapEngine.instance().issueCall(Request, null, true);
    }

    /**
     * A synchronous poll. When the engine returns null, the result is AutoCallResult.Unspecified.
     * Otherwise the reply's toString text is passed to AutoCallResult.valueOf, so the text must
     * match a constant name exactly.
     */
    public AutoCallResult queryAutoCallResult(String callId) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QueryAutoCallResult);
        Request.addProperty("id", callId);

        // The cast on null selects the issueCallRaw overload that takes a HashMap. A bare null
        // would also fit the overload taking an XSoapFeedRaw, and the call would not compile.
        Object o = XSoapEngine.instance().issueCallRaw(Request, (HashMap<String, Class<?>>)null, true);
        // Logs the raw reply text, or a fixed marker when it is null, under the tag
        // queryAutoCallResult.
        Log.d("queryAutoCallResult", o != null ? o.toString() : "result is null!");
        return o != null ? AutoCallResult.valueOf(o.toString()) : AutoCallResult.Unspecified;
    }

    public void getUnreadMessages(final XSoapFeedRaw f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetUnreadMessages);
        // Passes true as the third argument, as getNewReceivings does and markMessageAsRead does
        // not.
        XSoapEngine.instance().issueCallRaw(Request, f, true);
    }

    /**
     * Sends one message ID as id to MarkAsRead. The reply is delivered raw.
     */
    public void markMessageAsRead(String id, final XSoapFeedRaw f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_MarkMessageAsRead);
        Request.addProperty("id", id);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * deviceCode is sent as deviceID, and requestDate, type and note go out under their own names.
     */
    public void followUpSortie(String sortieCode, String deviceCode, Date requestDate, String type, String note, SlotInfo slot, final XSoapFeed f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_FollowUpSortie);
        Request.addProperty("sortieCode", sortieCode);
        Request.addProperty("deviceID", deviceCode);
        Request.addProperty("requestDate", requestDate);
        Request.addProperty("type", type);
        Request.addProperty("note", note);

        // slot is optional. When it is null, the slotInfo property is left out of the request
        // entirely rather than sent empty.
        if(slot != null){
	        try{
	        	Request.addProperty("slotInfo", slot.ToSoapObject());
	        }catch(IllegalAccessException e){
	        	e.printStackTrace();
	        }
        }
        
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Wire names differ from parameter names: applianceInstanceId goes out as applianceID,
     * flueElbows as elbows, tsNote as thermostatNote, ccNote as condensingBoilerNote and
     * offeredProductId as offeredProductID. flueLength and flueElbows are sent as ints.
     */
    public void requestUpgrade(String applianceInstanceId, String customerId, String contactPerson, String phone, int flueLength, int flueElbows, String tsNote, String ccNote, String offeredProductId, final XSoapFeed f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_RequestUpgrade);
        Request.addProperty("applianceID", applianceInstanceId);
        Request.addProperty("customerID", customerId);
        Request.addProperty("contactPerson", contactPerson);
        Request.addProperty("phone", phone);
        Request.addProperty("flueLength", flueLength);
        Request.addProperty("elbows", flueElbows);
        Request.addProperty("thermostatNote", tsNote);
        Request.addProperty("condensingBoilerNote", ccNote);
        Request.addProperty("offeredProductID", offeredProductId);
 
        XSoapEngine.instance().issueCall(Request, null, f);
    }
    
    /**
     * sortieCode is sent under the property name code. The reply is delivered raw.
     */
    public void getSortieNotes(final String sortieCode, final XSoapFeedRaw f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetSortieNotes);
        Request.addProperty("code", sortieCode);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * Same shape as getSortieReceipt, but keyed by contractCode and sent to GetContractPrintout.
     */
    public void getContractPrintout(String contractID, int quantity, final XSoapFeedPrimitive f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetContractPrintout);
        Request.addProperty("contractCode", contractID);
        Request.addProperty("quantity", quantity);
        
        XSoapEngine.instance().issueCallRawPrimitive(Request, f);
    }

    /**
     * Sends applianceId as applianceID. The reply is delivered as an unparsed SoapObject.
     */
    public void getStructuralAddress(String applianceId, final XSoapFeedRaw f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetStructuralAddress);
        Request.addProperty("applianceID", applianceId);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * buildingID is sent under the property name placeID.
     */
    public void getPlacesUnder(String buildingID, final XSoapFeedRaw f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetPlacesUnder);
        Request.addProperty("placeID", buildingID);

        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * instanceId goes out as instanceID and n as an int property named n. getApplianceHistory
     * sends an n property fixed at 5.
     */
    public void getLastNCompletedSortiesOfInstance(String instanceId, int n, final XSoapFeedRaw f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetLastNCompletedSortiesOfInstance);

        Request.addProperty("instanceID", instanceId);
        Request.addProperty("n", n);

        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * The StructuralAddress is serialized by ToSoapObject and sent as address. address must be
     * non-null, because its method is invoked before the call.
     */
    public void updateStructuralAddress(String applianceId, StructuralAddress address, final XSoapFeed f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_UpdateStructuralAddress);

        Request.addProperty("applianceID", applianceId);
        try {
            Request.addProperty("address", address.ToSoapObject());
        } catch (IllegalAccessException e1) {

        }
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Sends a single Date. The reply reaches Succeeded as a plain Object, not as a typed number.
     */
    public void getManualSortiesCount(Date date, final XSoapFeedPrimitive f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetManualSortiesCount);

        Request.addProperty("date", date);

        XSoapEngine.instance().issueCallRawPrimitive(Request, f);
    }

    /**
     * sortieId is sent as code. The operation name is used exactly as spelled in the constant, so
     * changing that spelling changes which operation is called.
     */
    public void getCommisioningDocument(String sortieId, final XSoapFeedPrimitive f) {
     	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetCommisioningDocument);

        Request.addProperty("code", sortieId);

        XSoapEngine.instance().issueCallRawPrimitive(Request, f);
    }

    /**
     * Sends the sortie code, the starting gauge reading as an int, the start time, and nextCode as
     * nextSortieCode.
     */
    public void startOff(String code, int gauge, Date driveStartsAt, String nextCode, final XSoapFeedHandlingException f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_StartOff);

        Request.addProperty("sortieCode", code);
        Request.addProperty("driveStartGaugeValue", gauge);
        // Unlike the other dates in this class, driveStartsAt goes through Utility.toGMTDateTime
        // before it is added, so the converted value is sent rather than the raw Date.
        Request.addProperty("driveStartsAt", Utility.toGMTDateTime(driveStartsAt));
        Request.addProperty("nextSortieCode", nextCode);

		XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Sends code and phone to CallCustomer through the feed type that has a Failed method.
     */
    public void callCustomer(String code, String phone, final XSoapFeedHandlingException f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CallCustomer);

        Request.addProperty("code", code);
        Request.addProperty("phone", phone);

        XSoapEngine.instance().issueCall(Request, null, f);
    }
    
    /**
     * Sends only callId to CancelCustomerCall.
     */
    public void cancelCustomerCall(String callId, final XSoapFeedHandlingException f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CancelCustomerCall);

        Request.addProperty("callId", callId);

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Builds the addressProxy by hand as an ApplianceAddressProxy SoapObject. It nests City,
     * County, District, Quarter and Street objects, each with ID and Name properties, plus a
     * SubStreet string, all in the same service namespace.
     */
    public void updateApplianceAddress_(String serialNumber, ApplianceAddress address, final XSoapFeed f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_UPDATE_APPLIANCE_ADDRESS);

        Request.addProperty("productInstanceID", "applianceId");


        SoapObject City = new SoapObject("http://telraren.com/kdt/", "City");
        City.addProperty("ID", "2L");
        City.addProperty("Name", "Mary");

        SoapObject County = new SoapObject("http://telraren.com/kdt/", "County");
        County.addProperty("ID", "2L");
        County.addProperty("Name", "Mary");

        SoapObject District = new SoapObject("http://telraren.com/kdt/", "District");
        District.addProperty("ID", "2L");
        District.addProperty("Name", "Mary");

        SoapObject Quarter = new SoapObject("http://telraren.com/kdt/", "Quarter");
        Quarter.addProperty("ID", "2L");
        Quarter.addProperty("Name", "Mary");

        SoapObject Street = new SoapObject("http://telraren.com/kdt/", "Street");
        Street.addProperty("ID", "2L");
        Street.addProperty("Name", "Mary");

        SoapObject Addr = new SoapObject("http://telraren.com/kdt/", "ApplianceAddressProxy");
        Addr.addProperty("City", City);
        Addr.addProperty("County", County);
        Addr.addProperty("District", District);
        Addr.addProperty("Quarter", Quarter);
        Addr.addProperty("Street", Street);
        Addr.addProperty("SubStreet", "sdfsadas");

        Request.addProperty("addressProxy", Addr);

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * The history length is fixed at 5 here. The serialNumber parameter is sent under the property
     * name applianceID.
     */
    public void getApplianceHistory(String serialNumber, final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "GetApplianceHistory");

        Request.addProperty("applianceID", serialNumber);
        Request.addProperty("n", 5);

        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * Sends materialCode as code. The inline name matches M_QueryMaterialPrice.
     */
    public void queryMaterialPrice(String materialCode, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "QueryMaterialPrice");

        Request.addProperty("code", materialCode);

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Here materialCode is sent as productCode, while queryRelevantReclamations sends the same
     * kind of argument as materialCode.
     */
    public void queryRelevantMaterials(String materialCode, final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "QueryRelevantMaterials");

        Request.addProperty("productCode", materialCode);

        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    public void queryRelevantReclamations(String materialCode, final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "QueryRelevantReclamations");

        Request.addProperty("materialCode", materialCode);

        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * Sends serialNumber, productCode and sortieCode to QueryDevice under their own names.
     */
    public void queryDevice(String serialNumber, String productCode, String sortieCode, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QueryDevice);

        Request.addProperty("serialNumber", serialNumber);
        Request.addProperty("productCode", productCode);
        Request.addProperty("sortieCode", sortieCode);

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Sends sortieCode, deviceId as deviceID and customerID to ChangeSortieOwnership.
     */
    public void changeSortieOwnership(String sortieCode, String deviceId, String customerID, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_ChangeSortieOwnership);

        Request.addProperty("sortieCode", sortieCode);
        Request.addProperty("deviceID", deviceId);
        Request.addProperty("customerID", customerID);

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * invoiceDate is added as a plain Date object, not converted the way startOff converts its
     * start time.
     */
    public void changeDeviceInfo(String sortieCode, String serialNumber,
                                 String productCode, Date invoiceDate, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_ChangeDeviceInfo);

        Request.addProperty("sortieCode", sortieCode);
        Request.addProperty("serialNumber", serialNumber);
        Request.addProperty("productCode", productCode);
        Request.addProperty("invoiceDate", invoiceDate);

        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Sends applianceId as applianceID and installment as an int.
     */
    public void getEligibleContracts(String applianceId, int installment, final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "GetEligibleContracts");

        Request.addProperty("applianceID", applianceId);
        Request.addProperty("installment", installment);

        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * A synchronous upload: the raw bytes go out as data with fileName and sortieCode, and the
     * WebMethodResult is returned to the caller.
     */
    public WebMethodResult saveFile(String sortieCode, String fileName, byte[] data) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "SaveFile");
        Request.addProperty("sortieCode", sortieCode);
        Request.addProperty("fileName", fileName);
        Request.addProperty("data", data);
        return XSoapEngine.instance().issueCall(Request, null, true);        
    }

    /**
     * sortieCode is sent under the property name subjectID.
     */
    public void getFilesUploadedInBackOffice(String sortieCode, final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", "GetFilesUploadedInBackOffice");
        Request.addProperty("subjectID", sortieCode);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * Sends productCode under the same name. The inline name matches M_GetProductDocuments.
     */
    public void getProductDocuments(String productCode, final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", "GetProductDocuments");
        Request.addProperty("productCode", productCode);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * The date range goes out as startDate and endDate.
     */
    public void queryReplacedParts(Date dateFrom, Date dateTo, final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QueryReplacedParts);
        Request.addProperty("startDate", dateFrom);
        Request.addProperty("endDate", dateTo);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }


    /**
     * Takes no arguments. The raw reply goes to the callback.
     */
    public void queryPendingReplacedParts(final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QueryPendingReplacedParts);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }


    /**
     * startDate and endDate carry the range, and deliveryNumber is sent as cargoNumber.
     */
    public void createReturnOrder(Date dateFrom, Date dateTo, String deliveryNumber, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CreateReturnOrder);
        Request.addProperty("startDate", dateFrom);
        Request.addProperty("endDate", dateTo);
        Request.addProperty("cargoNumber", deliveryNumber);
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Takes no arguments. The raw reply goes to the callback.
     */
    public void queryDeclinedParts(final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QueryDeclinedParts);

        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * Sends the part's id and the objection text.
     */
    public void objectToDeclinedPart(String id, String objection, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_ObjectToDeclinedPart);
        Request.addProperty("id", id);
        Request.addProperty("objection", objection);
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * applianceId is sent under the property name serialNumber.
     */
    public void querySpecialWarnings(String sortieCode, String applianceId, final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QuerySpecialWarnings);
        Request.addProperty("sortieCode", sortieCode);
        Request.addProperty("serialNumber", applianceId);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * code is sent as productCode. The inline name matches M_GetPlumbingSystems.
     */
    public void getPlumbingSystems(String code, final XSoapFeedRaw f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", "GetPlumbingSystems");
        Request.addProperty("productCode", code);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * Sends sortieCode and phone to ResendSMSCode.
     */
    public void resendSMSCode(String sortieCode, String phone, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_ResendSMSCode);
        Request.addProperty("sortieCode", sortieCode);
        Request.addProperty("phone", phone);
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Sends a single Date to QueryZReport. Compare getZReport, which takes no date.
     */
    public void queryZReport(Date date, final XSoapFeed f) {
       	SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_QueryZReport);
        Request.addProperty("date", date);
        XSoapEngine.instance().issueCall(Request, null, f);
    }

	
	/**
	 * Sends sortieCode. The reply is delivered raw.
	 */
	public void getPhoneNumbers(String sortieCode, final XSoapFeedRaw f){
	    SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetPhoneNumbers);
	    Request.addProperty("sortieCode", sortieCode);
	    XSoapEngine.instance().issueCallRaw(Request, f);
	}
	
	/**
	 * The inline name matches M_IsSortieClosable. The answer comes back as a WebMethodResult.
	 */
	public void isSortieClosable(String sortieCode, final XSoapFeed f){
	    SoapObject Request = new SoapObject("http://telraren.com/kdt/", "IsSortieClosable");
	    Request.addProperty("sortieCode", sortieCode);
	    XSoapEngine.instance().issueCall(Request, null, f);
	}

	/**
	 * Sends authCode and the receiptUploaded boolean next to sortieCode.
	 */
	public void authorizeSortie(String sortieCode, String authCode, boolean receiptUploaded, final XSoapFeed f){
	    SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_AuthorizeSortie);
	    Request.addProperty("sortieCode", sortieCode);
	    Request.addProperty("authCode", authCode);
	    Request.addProperty("receiptUploaded", receiptUploaded);
	    XSoapEngine.instance().issueCall(Request, null, f);
	}
	
	/**
	 * Sends productCode. The reply arrives as a plain Object through the primitive path.
	 */
	public void getRequiredDeviceDetails(String productCode, final XSoapFeedPrimitive f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetRequiredDeviceDetails);
        Request.addProperty("productCode", productCode);
        XSoapEngine.instance().issueCallRawPrimitive(Request, f);
	}

	/**
	 * productCode is sent under the property name coverage. This uses the same raw-with-out path
	 * as queryServices.
	 */
	public void getApplicableDiscounts(String customerID, String productCode, HashMap<String, Object> out, final XSoapFeedRawWithOut f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetApplicableDiscounts);
        Request.addProperty("customerID", customerID);
        Request.addProperty("coverage", productCode);
        XSoapEngine.instance().issueCallRawWithOut(Request, f, out);
	}

	/**
	 * Sends the same two properties as checkCollection, sortieCode and paybox, but to
	 * EnsureCollection.
	 */
	public void ensureCollection(Sortie currentSortie, PayBox payBox, final XSoapFeed f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_EnsureCollection);
        Request.addProperty("sortieCode", currentSortie.Code);
        try {
            Request.addProperty("paybox", payBox.ToSoapObject());
        } catch (IllegalAccessException e) {

        }

        XSoapEngine.instance().issueCall(Request, null, f);
	}

	public void getDevicesToFollowUpSortie(String sortieId, final XSoapFeedRaw f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetDevicesToFollowUpSortie);
        Request.addProperty("sortieCode", sortieId);
        XSoapEngine.instance().issueCallRaw(Request, f);
		
	}

	/**
	 * Takes no arguments. The reply arrives as a plain Object.
	 */
	public void getBonusData(final XSoapFeedPrimitive f){
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetBonusData);
        XSoapEngine.instance().issueCallRawPrimitive(Request, f);
	}

	/**
	 * Sends the caller's token as authCode together with the engine's current token as hash, the
	 * same hash property that logon sends.
	 */
	public void authorizeDevice(String token, final XSoapFeed f){
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_AuthorizeDevice);
        Request.addProperty("authCode", token);
        Request.addProperty("hash", XSoapEngine.instance().getToken());
        XSoapEngine.instance().issueCall(Request, null, f);
	}

    /**
     * contractTypes is serialized as one string-array property, and toContinue goes out as
     * openContractID.
     */
    public void evaluateContractSales(String applianceID, String[] contractTypes, String toContinue, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_EvaluateContractSales);
        Request.addProperty("applianceID", applianceID);
        StringArraySerializer sas = new StringArraySerializer();
        Request.addProperty(sas.ToPropertyInfo("contractTypes", contractTypes));
        Request.addProperty("openContractID", toContinue);
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * serialNumber is sent as applianceID. The reply arrives as a plain Object.
     */
    public void getMaxWarrantyWarning(String serialNumber, final XSoapFeedPrimitive f) {
		SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetMaxWarrantyWarning);
        Request.addProperty("applianceID", serialNumber);
        XSoapEngine.instance().issueCallRawPrimitive(Request, f);
	}

    /**
     * Sends sortieCode and phone to RequestAutoRenewalAuth.
     */
    public void requestAutoRenewalAuth(String sortieCode, String phone, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_RequestAutoRenewalAuth);
        Request.addProperty("sortieCode", sortieCode);
        Request.addProperty("phone", phone);
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * The token parameter is sent under the property name id.
     */
    public void checkAutoRenewalAuth(String token, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_CheckAutoRenewalAuth);
        Request.addProperty("id", token);
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Takes no arguments. The raw reply goes to the callback.
     */
    public void getTimeSlots(final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetTimeSlots);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }


    /**
     * timeSlot is a String here, unlike the Date that updatePlannedTime sends. The sortie goes out
     * as code.
     */
    public void updateSortieTimeSlot(String sortieCode, String timeSlot, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_UpdateSortieTimeSlot);
        Request.addProperty("code", sortieCode);
        Request.addProperty("timeSlot", timeSlot);
        XSoapEngine.instance().issueCall(Request, null, f);
    }


    /**
     * Sends only the sortie code, as code.
     */
    public void resetSortieStatus(String sortieCode, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_ResetSortieStatus);
        Request.addProperty("code", sortieCode);
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * Sends the sortie code as code and answers through the plain WebMethodResult feed.
     */
    public void getPendingPaymentLink(String sortieCode, final XSoapFeed f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetPendingPaymentLink);
        Request.addProperty("code", sortieCode);
        XSoapEngine.instance().issueCall(Request, null, f);
    }

    /**
     * sortieCode goes out as code, applianceFactoryId as serialNumber, and closingCodes as one
     * string-array property.
     */
    public void getControlLists(String sortieCode, String applianceFactoryId, String[] closingCodes, final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", M_GetControlLists);
        Request.addProperty("code", sortieCode);
        Request.addProperty("serialNumber", applianceFactoryId);
        StringArraySerializer sas = new StringArraySerializer();
        Request.addProperty(sas.ToPropertyInfo("closingCodes", closingCodes));
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * The inline name matches M_VerifySerialNumber. applianceFactoryId is sent as serialNumber.
     */
    public void verifySerialNumber(String applianceFactoryId, final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "VerifySerialNumber");
        Request.addProperty("serialNumber", applianceFactoryId);
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * Sends sortieCode, bankCardID and the serialized pay box, but takes the raw SoapObject reply
     * path rather than a WebMethodResult. payBox must be non-null.
     */
    public void getPaymentOptions(String sortieCode, String bankCardID, PayBox payBox, final XSoapFeedRaw f) {
        SoapObject Request = new SoapObject("http://telraren.com/kdt/", "GetPaymentOptions");
        Request.addProperty("sortieCode", sortieCode);
        Request.addProperty("bankCardID", bankCardID);
        try {
            Request.addProperty("paybox", payBox.ToSoapObject());
        } catch (IllegalAccessException e) {

        }
        XSoapEngine.instance().issueCallRaw(Request, f);
    }

    /**
     * A success-only callback for WebMethodResult replies. It has no Failed method, so methods
     * that take it give the caller no failure hook of their own.
     */
    public interface XSoapFeed {
		public void Succeeded(WebMethodResult result);
	}

	/**
	 * Used by getXMLForX. Succeeded receives the reply as a String.
	 */
	public interface XSoapFeedXml {
		public void Succeeded(String result);
		public void Failed(Exception e);
	}

	/**
	 * Receives the reply SoapObject unparsed.
	 */
	public interface XSoapFeedRaw {
		public void Succeeded(SoapObject result);
	}

    /**
     * Delivers the reply together with a HashMap<String,Object>. It is used by queryServices and
     * getApplicableDiscounts, which pass their out map to the engine.
     */
    public interface XSoapFeedRawWithOut {
		public void Succeeded(SoapObject result, HashMap<String, Object> collection);
	}
    
	/**
	 * Receives the reply as a plain Object. It is used by methods such as getManualSortiesCount
	 * and getSortieReceipt.
	 */
	public interface XSoapFeedPrimitive {
		public void Succeeded(Object result);
		public void Failed(Exception e);
	}

	/**
	 * Has the same success signature as XSoapFeed plus Failed(Exception). It is taken by methods
	 * such as completeSortie, collectSortiePayment and startOff.
	 */
	public interface XSoapFeedHandlingException {
		public void Succeeded(WebMethodResult result);
		public void Failed(Exception e);
	}

	/**
	 * Used by createInvoice and issueInvoice. Succeeded receives the WebMethodResult along with a
	 * HashMap<String,Object>.
	 */
	public interface XSoapFeedWithOut {
		public void Succeeded(WebMethodResult result, HashMap<String, Object> out);
	}
}
