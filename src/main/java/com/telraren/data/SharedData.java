/*
 * Holds app-wide session state in one lazily created instance reached through getCurrent. This
 * state includes the active sortie, the open payment box, the last invoice, a customer and
 * appliance picked by serial number, and a supervisor flag. Technician and user names are not kept
 * in fields; each call reads or writes them through Prefs. City and county lists come from XSoap
 * callbacks, and the calling thread sleeps until the callback signals.
 */
package com.telraren.data;

import com.telraren.core.Prefs;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.AddressUnit;
import com.telraren.remote.stubs.Appliance;
import com.telraren.remote.stubs.Customer;
import com.telraren.remote.stubs.Invoice;
import com.telraren.remote.stubs.ManualSortie;
import com.telraren.remote.stubs.PayBox;
import com.telraren.remote.stubs.Sortie;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class SharedData {
	private static SharedData _instance;
	private SharedData() { }
	/**
	 * Creates the instance on the first call, and later calls return the same object, so every
	 * field below is shared by all callers.
	 */
	public static SharedData getCurrent() {
		if (_instance == null) _instance = new SharedData();
		return _instance; 
    }

	private Sortie activeSortie;
	private ManualSortie activeManualSortie;
	private PayBox payBox;
	
	public Sortie getActiveSortie() { return this.activeSortie; }
	public void setActiveSortie(Sortie value) { this.activeSortie = value; }
	public ManualSortie getActiveManualSortie() { return this.activeManualSortie; }
	public void setActiveManualSortie(ManualSortie value) { this.activeManualSortie = value; }
	
	public void beginPaymentTransaction(PayBox payBox) { this.payBox = payBox; }
	public void resetPaymentTransaction() { this.payBox = null; }
	public PayBox getPaymentTransaction() { return this.payBox; }
	
	private Invoice lastInvoice;
	public Invoice getLastInvoice() { return this.lastInvoice; }
	public void setLastInvoice(Invoice value) { this.lastInvoice = value; }

	private Customer locatedCustomer;
	private Appliance locatedAppliance;
	/**
	 * Keeps the owner even when no appliance matches, leaving the appliance null. If several
	 * appliances share a serial number, the first in Instances wins. owner must not be null.
	 */
	public void setLocatedAppliance(Customer owner, String serialNumber) {
		this.locatedCustomer = owner;
		this.locatedAppliance = null;
		if (owner.Instances != null)
			for (Appliance e: owner.Instances)
				if (serialNumber.equals(e.SerialNumber)) {
					this.locatedAppliance = e;
					break;
				}
	}
	public Customer getLocatedCustomer() { return this.locatedCustomer; }
	public Appliance getLocatedAppliance() { return this.locatedAppliance; }
	
	private List<AddressUnit> cities;
	public List<AddressUnit> getCities() {
		// Loaded once: later calls return the cached list without a request, even if the first
		// result was empty.
		if (cities == null) {
			// Acts as a completion flag: the callback adds one element, and the loop below waits
			// for the list to become non-empty.
			final List<Integer> dataBinding = new ArrayList<Integer>();
			cities = new ArrayList<AddressUnit>();
			XSoap.XSoapFeedRaw xFeed = new XSoap.XSoapFeedRaw() {
				@Override public void Succeeded(SoapObject Feed) {
					if (Feed != null)
						for (int idx = 0; idx < Feed.getPropertyCount(); idx++) {
							AddressUnit u = new AddressUnit((SoapObject)Feed.getProperty(idx));
							cities.add(u);
						}
					// Added even when Feed is null, so the wait ends with an empty list.
					dataBinding.add(0);
				}
			};
			new XSoap().getCities(xFeed);
			// Polls every 100 ms and returns only after Succeeded has run. Interrupts are
			// swallowed.
			while (dataBinding.size() == 0) try { Thread.sleep(100); } catch(Exception e) { }
		}
		
		return cities;
	}
	/**
	 * indexOf compares with AddressUnit.equals against this probe holding only the ID, and returns
	 * -1 when nothing is equal.
	 */
	public int getCityIndex(String cityId) {
		AddressUnit a = new AddressUnit();
		a.ID = cityId;
		return getCities().indexOf(a);
	}
	
	/**
	 * Not cached: each call makes a new request and blocks like getCities.
	 */
	public List<AddressUnit> getCountiesOf(String unitID) {
		final List<Integer> dataBinding = new ArrayList<Integer>();
		final List<AddressUnit> counties = new ArrayList<AddressUnit>();
		XSoap.XSoapFeedRaw xFeed = new XSoap.XSoapFeedRaw() {
			@Override public void Succeeded(SoapObject Feed) {
				if (Feed != null)
					for (int idx = 0; idx < Feed.getPropertyCount(); idx++) {
						AddressUnit u = new AddressUnit((SoapObject)Feed.getProperty(idx));
						counties.add(u);
					}
				dataBinding.add(0);
			}
		};
		new XSoap().getChildrenOf(0, unitID, xFeed);
		while (dataBinding.size() == 0) try { Thread.sleep(100); } catch(Exception e) { }
		return counties;
	}
	
	/**
	 * Example: a pending invoice for sortie A gives true for active sortie B or no sortie, and
	 * false for A. It is always false with no pending invoice.
	 */
	public boolean isInvoicingRequired(Sortie activeSortie) {
		PendingInvoice aPendingInvoice = AppData.getPendingInvoice();
		if (aPendingInvoice == null)
			return false;
		else if (activeSortie == null)
			return true;
		else
			return !activeSortie.Code.equals(aPendingInvoice.SortieCode);
	}
	
	private boolean isSupervisor;
	public boolean isSupervisor() { return isSupervisor; }
	public void setSupervisor() { this.isSupervisor = true; }
	
	public void setTechName(String techName) { Prefs.get().set(Prefs.Keys.Technician, techName); }
	public String getTechName() { return Prefs.get().get(Prefs.Keys.Technician); }
	
	public void setUserName(String userName) { Prefs.get().set(Prefs.Keys.UserName, userName); }
	public String getUserName() { return Prefs.get().get(Prefs.Keys.UserName); }
	
	private Sortie lastSortie;
	public Sortie getLastCompletedSortie() { return this.lastSortie; }
	public void setLastCompletedSortie(Sortie value) { this.lastSortie = value; }
}
