/*
 * Maps each stub class to the element name the remote service uses for it, one entry per class,
 * built once on first use. StubBase reads names here when writing and looks up a class by name
 * when reading untyped nested objects and ArrayOf wrappers.
 */
package com.telraren.remote.stubs;

import java.util.HashMap;

public class StubRegistry extends HashMap<Class<?>, String> {

	static final long serialVersionUID = 3343L;

	private static StubRegistry singleInstance;

	private StubRegistry() {
		// Most names are the class name with a "p" prefix, but some differ, such as StockTransfer
		// as pTransfer and NVP as TextValuePair, so names cannot be derived from class names.
		put(AddressUnit.class, "pAddressUnit");
		put(Appliance.class, "pAppliance");
		put(ApplianceAddress.class, "pApplianceAddress");
		put(City.class, "pCity");
		put(Contract.class, "pContract");
		put(County.class, "pCounty");
		put(Customer.class, "pCustomer");
		put(CustomerAddress.class, "pCustomerAddress");
		put(District.class, "pDistrict");
		put(Operation.class, "pOperation");
		put(Product.class, "pProduct");
		put(Quarter.class, "pQuarter");
		put(SLA.class, "pSLA");
		put(Sortie.class, "pSortie");
		put(Street.class, "pStreet");
		put(WebMessage.class, "WebMessage");
		put(WebMethodResult.class, "WebMethodResult");
		put(StockItem.class, "pStockItem");
		put(StockTransfer.class, "pTransfer");
		put(StockTransferItem.class, "pTransferItem");
		put(Cost.class, "pCost");
		put(Invoice.class, "pInvoice");
		put(InvoiceLine.class, "pInvoiceLine");
		put(PayBox.class, "pPaybox");
		put(PanInfo.class, "pPanInfo");
		put(ContractPay.class, "pContractPay");
		put(ManualSortie.class, "pManualSortie");
		put(ProductGroup.class, "pProductGroup");
		put(NVP.class, "TextValuePair");
		put(PayOption.class, "pPayOption");
		put(Place.class, "pPlace");
		put(StructuralAddress.class, "pStructuralAddress");
		put(SlotInfo.class,"SlotInfo");
		put(ErrorCode.class,"pErrorCode");
		put(BillingInfo.class,"pBillingInfo");
		put(PlumbingSystem.class,"pPlumbingSystem");
		put(PlumbingSystemInfo.class,"pPlumbingSystemInfo");
		put(SortieDeviceDetail.class,"pSortieDeviceDetail");

		put(Discount.class,"pDiscount");
		put(PaymentConfirmation.class,"pPaymentConfirmation");
		put(ControlList.class,"pControlList");
	}

	/**
	 * Creates the map on the first call and returns the same one afterwards.
	 */
	public static StubRegistry instance() {
		if (singleInstance == null) {
			singleInstance = new StubRegistry();
		}
		return singleInstance;
	}

	/**
	 * Scans every entry and compares names exactly and case-sensitively, returning null for
	 * unknown names; the registered names are all distinct, so at most one class matches. This
	 * overloads getClass by its String parameter.
	 */
	public Class<?> getClass(String name) {
		for (final Class<?> clazz : keySet()) {
			if (get(clazz).equals(name)) {
				return clazz;
			}
		}

		return null;
	}

}
