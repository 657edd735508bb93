/*
 * Keeps, for each active sortie, an ordered chain of service contracts for that sortie's
 * appliance, mixing contracts already on the agreement with new ones being offered. getInstance
 * caches one manager per sortie code, keeping at most five, and seeds a new one from the appliance
 * and any existing agreement. addNew and addExisting wrap SLAs or contracts in ContractProxy
 * entries priced from the parameter XML files. getProxies sorts the chain and lays the contracts
 * end to end in time, recomputing prices for the appliance age each one starts at. The totals,
 * onContractSold and getContractPays then read that state for payment.
 */
package com.telraren.data;

import android.util.Log;
import android.util.Pair;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.OnEligibleContractsQueryListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.Utility;
import com.telraren.core.XMLHelper;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.Appliance;
import com.telraren.remote.stubs.Contract;
import com.telraren.remote.stubs.ContractPay;
import com.telraren.remote.stubs.ContractStatus;
import com.telraren.remote.stubs.SLA;
import com.telraren.remote.stubs.Sortie;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class ContractSalesManager {

	private List<ContractProxy> _proxies;
	int _age;
	Appliance _appliance;
	
	/**
	 * One contract slot in the chain; the Paid and Pinned flags decide whether it may be replaced
	 * or removed.
	 */
	public class ContractProxy implements Comparable<ContractProxy>{
		public String Id ;
		public SLA Type;
		public double Discount;
		public double Price;
		public double CCPrice;
		public double ManualPrice;
		public boolean IsPaid;
		public double PaidAmount;
		public Contract RemoteProxy;
		public boolean IsPinned;
		public boolean IsLimited;
		public int Priority ;
		public Date Starts;
		public Date Ends;
		public int Duration;
		public int Age;
		public int Index;
		
		/**
		 * Wraps a contract already on the agreement; only a Valid status counts as paid and
		 * carries the paid amount.
		 */
		public ContractProxy( Contract c ){
			Id = c.ID;
			Type = c.SLA;
			Discount = c.Discount;
			IsPaid = c.Status == ContractStatus.Valid;
			if( IsPaid )PaidAmount = c.PaidAmount;
			IsLimited = c.SLA.IsLimited;			
		}
		
		public ContractProxy( SLA type, double discount ){
			Type = type;
			IsLimited = type.IsLimited;
			Discount = discount; 
		}
		
		public boolean IsRemovable(){
			return !(IsPaid || IsPinned);
		}
		
		public boolean IsImmutable(){
			return IsPaid;
		}
		
		@Override
		public int compareTo(ContractProxy another) {
			if( IsPinned )return -1;
			if( another.IsPinned )return 1; 
			
			int a = Integer.valueOf(Priority).compareTo(another.Priority);
			return a == 0? Integer.valueOf(Index).compareTo(another.Index):a;
		}
	}
	
	private static LinkedHashMap<String, ContractSalesManager> csm;
	
	/**
	 * Entries are keyed by the active sortie's Code, so returning to a sortie gives back the same
	 * manager until five newer sorties push it out.
	 */
	public static ContractSalesManager getInstance(){
		
		if( csm== null ){
			// Access-order is off, so removeEldestEntry drops the sortie inserted earliest once a
			// sixth is added.
			csm = new LinkedHashMap<String, ContractSalesManager>(5){
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, ContractSalesManager> eldest) {
					return size() > 5;
				}				
			};
		}
		
		Sortie s = SharedData.getCurrent().getActiveSortie();
		if(s == null ){
			Log.e("ContractSalesManager", "Code should not hit here never!");
		}
		
		if( !csm.containsKey(s.Code) ){
			ContractSalesManager new_manager = new ContractSalesManager();
			// init must run before addExisting, because pricing reads the appliance age.
			new_manager.init(s.Instance);
			
			if( s.Agreement != null )new_manager.addExisting(s.Agreement);
			csm.put(s.Code,new_manager);
		}
		return csm.get( s.Code );
	}
	
	private ContractSalesManager(){
		_proxies = new ArrayList<ContractProxy>();
		_age = 0;
	}

	void init( Appliance a ) {		
		_appliance = a;
		_age = a.Age;
	}
	
	/**
	 * With an empty chain this is the appliance's own age; otherwise it is the age when the last
	 * contract ends, so each new contract is priced for the age it will start at.
	 */
	public int getAge(){
		int age;
		if( _proxies.size() == 0 )age = _age;
		else {
			age = _appliance.getAgeAt( _proxies.get(_proxies.size() - 1).Ends);			
		}
		return age;
	}

	/**
	 * The limited check covers every proxy in the chain, including paid and pinned ones.
	 */
	public ContractProxy addNew(SLA contract) {
		//if can only have one limited contract per appliance...
		if( contract.IsLimited && hasLimitedContract() )return null;		
		
		// Double.MIN_VALUE marks that no manual price was given, so the list cash price is used
		// and the discount stays 0.
		return addNew(contract, Double.MIN_VALUE);
	}

	boolean hasLimitedContract() {
		for( int i = 0; i < _proxies.size();i++ ){
			if( _proxies.get(i).Type.IsLimited )return true; 
		}
		return false;
	}	
	
	/**
	 * With a manual price the discount is the fraction below the cash price, rounded to four
	 * places. For example, a cash price of 100 with a manual price of 80 gives (100 - 80) / 100 =
	 * 0.2, and 1/3 would become 0.3333.
	 */
	ContractProxy addNew(SLA contract, double price) {
		double pspr = getSLAPrice(contract, "PaidCash" );
		double discount = 0.0f;
		if( price != Double.MIN_VALUE ){
			// Forcing English symbols keeps the decimal point a dot, so Double.valueOf can parse
			// the formatted text.
			DecimalFormat df = new DecimalFormat("###.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			double amt = (pspr -price) / pspr;
			discount = Double.valueOf(df.format(amt));
		 }
		else { price = pspr; }
		ContractProxy nc = new ContractProxy( contract, discount );
		nc.Index = _proxies.size();
		// Duration is also written back onto the shared SLA object.
		nc.Duration = nc.Type.Duration = getDuration(contract.ID );
		nc.Price = pspr;
		nc.CCPrice = getSLAPrice(contract, "CC");
		nc.ManualPrice = price;
		nc.Priority = getSLAPriority(contract.ID);
		_proxies.add(nc);
		return nc;
	}
	
	public ContractProxy addExisting( Contract c ){
		ContractProxy nc = new ContractProxy( c );
		// Prices use the current getAge, so they depend on the contracts already in the chain.
		nc.Price = getSLAPrice(c.SLA,  "PaidCash"  );
		nc.CCPrice = getSLAPrice(c.SLA,  "CC"  );
		nc.ManualPrice = nc.Price;
		nc.Priority = getSLAPriority(c.SLA.ID);
		nc.IsPinned = true;
		nc.RemoteProxy = c;
		nc.Duration = nc.Type.Duration = getDuration(c.SLA.ID);
		nc.Starts = c.StartDate;
		nc.Ends = c.EndDate;
		_proxies.add(nc);
		return nc;
	}
	
	/**
	 * Only entries that have an Id and are unpaid can be swapped. The replacement is appended
	 * through addNew, which reapplies the one-limited-contract rule, and it takes over the old Id
	 * and pin flag.
	 */
	public void update( int index, SLA newContract){
		if( index < _proxies.size() ){
			ContractProxy cp = _proxies.get(index);
			if( cp.Id == null || cp.IsImmutable())return;

			// The old entry must be removed first; otherwise, when it is limited, it would block a
			// limited replacement.
			_proxies.remove(index);

			ContractProxy new_cp = addNew(newContract);
			if( new_cp == null ){ _proxies.add(index, cp); return; } //refused: keep the old one
			new_cp.Id = cp.Id;
			new_cp.IsPinned = cp.IsPinned;
		}
	}
	
	/**
	 * Gives the sold contract to the first unpaid slot. The Id is copied even when the status is
	 * not Valid, but the slot only counts as paid when it is Valid. Returns that slot's index, or
	 * -1 when every slot is paid.
	 */
	public int onContractSold(Contract c){
		for( int i = 0; i < _proxies.size();i++ ){
			ContractProxy cp = _proxies.get(i);
			if( cp.IsPaid )continue;
			
			cp.IsPaid = c.Status == ContractStatus.Valid;
			cp.Id = c.ID;
			if(  c.Status == ContractStatus.Valid ){
				cp.PaidAmount = c.PaidAmount;
				cp.RemoteProxy = c;
			}
			
			return i;
		}
		return -1;
	}
	
	public void reset(){
		_proxies.clear();
	}	
	
	/**
	 * The list is cleared and refilled one entry at a time, so getAge and getSLAPrice inside the
	 * loop see only the earlier contracts. Each contract is therefore priced and dated from the
	 * end of the one before it.
	 */
	public ContractProxy[] getProxies(){
		Collections.sort(_proxies);
		
		ContractProxy[] csp = new ContractProxy[_proxies.size()];
		_proxies.toArray(csp);
		
		_proxies.clear();
		
		int dag = _age;
		for( int i = 0; i < csp.length; i++ ){
			csp[i].Index = i;
			csp[i].Duration = csp[i].Type.Duration = getDuration(csp[i].Type.ID );
			csp[i].Price = getSLAPrice(csp[i].Type,  "PaidCash"   );
			csp[i].CCPrice = getSLAPrice(csp[i].Type,  "CC"   );			
			csp[i].Age = i == 0? dag: _appliance.getAgeAt( _proxies.get(_proxies.size() - 1).Ends );			
			// A zero-duration contract is pinned to today and does not move the chain forward.
			if( csp[i].Duration == 0 ) {
				csp[i].Starts = csp[i].Ends = Utility.today().getTime();
			}
			else {
				// Only the first dated contract asks the appliance for its start date; each later
				// one starts exactly when the previous one ends.
				if( _proxies.size() == 0){
					csp[i].Starts = _appliance.getContractStartDate( csp[i].Type, Utility.today().getTime() );
				}else {
					csp[i].Starts = _proxies.get(_proxies.size() - 1).Ends;
				}				
				Calendar c = Calendar.getInstance();
				c.setTime( csp[i].Starts);
				// Durations are in months. For example, a start of January 15 with a 12-month
				// duration ends on January 15 of the next year.
				c.add(Calendar.MONTH, csp[i].Duration);
				csp[i].Ends = c.getTime();
			}
			_proxies.add(csp[i]);
		}
		
		return csp;
	}
	
	public ContractProxy getProxy(int index){
		return _proxies.get(index);
	}
	
	public Contract getContract(int index){
		return _proxies.get(index).RemoteProxy;
	}	
	
	public boolean isRemovable(int index){
		return index != -1 && index < _proxies.size() && _proxies.get(index).IsRemovable();
	}

	public boolean isImmutable(int index){
		return index != -1 && index < _proxies.size() && _proxies.get(index).IsImmutable();
	}	
	
	public boolean HasAnyValidContract(){
		for(ContractProxy cp:_proxies)
			if( cp.RemoteProxy != null )return true;
		return false;
	}
	
	public double getTotalToCollect(){
		double total = 0.0f;
		// Paid entries add nothing; unpaid ones add their cash price.
		for(ContractProxy cp:_proxies )total += cp.IsPaid?0.0f:cp.Price; 
		return total;
	}
	
	public double getTotalToCollect(String paymentMode){
		double total = 0.0f;
		// Any mode other than "CC" falls back to the cash price.
		for(ContractProxy cp:_proxies )total += cp.IsPaid?0.0f:paymentMode.equals("CC")?cp.CCPrice:cp.Price;
		return total;
		
	}	
	
	public double getTotalCollected(){
		double total = 0.0f;
		for( ContractProxy cp: _proxies )total += cp.IsPaid? cp.PaidAmount: 0.0f;  
		return total;
	}

	public void removeContract(int index) {
		if( isRemovable(index) )_proxies.remove(index);
	}	
	
	/**
	 * Looks up the SLA's payment plans and takes the first row that is a single payment (zero
	 * instalments), uses the requested method and has the current age inside its inclusive
	 * AgeStart to AgeEnd range. That price is then raised by VAT; for example, 100 with a VatRate
	 * of 20 gives 120. Returns 0 for an empty SLA ID, when no plan matches (after a warning), or
	 * when the price cannot be parsed.
	 */
	public double getSLAPrice( SLA sla, String PaymentMode  ){
		double total = 0;
		if( sla == null )MessageFactory.showError("No sla supplied!");
		if(sla.ID == null || sla.ID.length() == 0 )return total;
		
		int lAge = getAge();
		
		Object[] ppids = XMLHelper.selectDataFromXML( ParameterManager.getFileName(ParameterManager.PSLAPaymentPlans), "SLAID", sla.ID, "PaymentPlanID");
		String price = null;
		for( int i = 0; i < ppids.length;i++ ){

			Object[] ppvals = XMLHelper.selectDataFromXML( ParameterManager.getFileName(ParameterManager.PPaymentPlans), "ID", ppids[i].toString(), "NumberOfInstallments", "AgeStart", "AgeEnd", "TotalPrice", "Method" );
			
			// selectDataFromXML returns the five requested fields flattened row by row, so the
			// step is 5.
			for( int j = 0; j < ppvals.length;j+=5 ){
				if( !ppvals[j].toString().equals("0") )continue;
				if( !ppvals[j + 4].toString().equals(PaymentMode) )continue; //if not the wanted paymentmethod then continue
				
				int lAgeStart = Integer.parseInt(ppvals[j+ 1].toString());
				int lAgeEnd = Integer.parseInt(ppvals[j+ 2].toString());
				if ( lAge < lAgeStart || lAge > lAgeEnd) continue;
				
				price = ppvals[j + 3].toString();	
				break;
			}
			if( price != null )break;
		}
		
		if( price == null ){
			MessageFactory.showWarning(R.string.update_data);
			return 0;
		}

		// The price text is parsed with the number style of the file it came from, not the device
		// locale.
		DecimalFormat df = ParameterManager.getNumberStyleOfXMLDoc( ParameterManager.getFileName(ParameterManager.PSLAPaymentPlans ) );
		try {
			Number n = df.parse( price );
			double factor = (1 + (sla.VatRate / 100.0));
			total = n.doubleValue() * factor;
		} catch (ParseException e) {
			total = 0;
		}
		
		return total;
	}

	private int getSLAPriority(String id) {
		int p = 0;
		if( id == null || id.length() == 0 )return p;
		
		Object[] k = XMLHelper.selectDataFromXML(ParameterManager.getFileName(ParameterManager.PServiceLevelAgreements), "ID", id, "Priority");
		if( k.length > 0 )p = Integer.parseInt(k[0].toString());
		return p;
	}
	
	/**
	 * Returns 0 unless exactly one SLA row matches the ID.
	 */
	private int getDuration(String id) {
		int p = 0;
		Object[] k = XMLHelper.selectDataFromXML(ParameterManager.getFileName(ParameterManager.PServiceLevelAgreements), "ID", id, "Duration");
		if( k.length == 1 )p = Integer.parseInt(k[0].toString());
		return p;
	}
	
		
	/**
	 * Builds the payment request from unpaid entries only; the Id is null for slots not yet sold.
	 */
	public ContractPay[] getContractPays() {
		List<ContractPay> cxs = new ArrayList<ContractPay>();
		for( ContractProxy cp:_proxies ){
			if( cp.IsPaid )continue;
			ContractPay cx = new ContractPay();			
			cx.SlaId = cp.Type.ID;
			cx.Discount = cp.Discount;
			cx.Id = cp.Id;
			cxs.add(cx);
		}

		return cxs.toArray(new ContractPay[cxs.size()]);
	}	
	
	/**
	 * Asks the server for the contract types the appliance is eligible for and keeps only those
	 * with a single-payment plan covering the current age. The listener is called on the UI
	 * thread, with an empty list when the reply is null.
	 */
	public void getEligibleContractTypes(final OnEligibleContractsQueryListener lst) {

		XSoap.XSoapFeedRaw fd = new XSoap.XSoapFeedRaw(){

			@Override
			public void Succeeded(SoapObject bo) {

				final List<SLA> slas = new ArrayList<SLA>();

				if( bo != null ){
					for (int i = 0; i < bo.getPropertyCount(); i++) {
						SLA sla = new SLA((SoapObject) bo.getProperty(i));
						if (isAgeOK(sla.ID))slas.add(sla);
					}
				}

				ActivityBroker.runOnUiThread( new Runnable() {

					@Override
					public void run() {
						if( lst != null )lst.onContractsFetch(slas);
					}
				});				
			}
		};

		XSoap xs = new XSoap();
		xs.getEligibleContracts(_appliance.ID, 0, fd );
	}	
	
	/**
	 * Uses the same plan rules as getSLAPrice but ignores the payment method. Rows are flattened
	 * in threes.
	 */
	boolean isAgeOK( String slaid ){
		int lAge = getAge();
		Object[] ppids = XMLHelper.selectDataFromXML( ParameterManager.getFileName(ParameterManager.PSLAPaymentPlans), "SLAID", slaid, "PaymentPlanID");
		for(Object o : ppids ){
			Object[] ppvals = XMLHelper.selectDataFromXML( ParameterManager.getFileName(ParameterManager.PPaymentPlans), "ID", o.toString(), "NumberOfInstallments", "AgeStart", "AgeEnd" );
			for( int j = 0; j < ppvals.length;j+=3 ){

				if( !ppvals[j].toString().equals("0") )continue;

				int lAgeStart = Integer.parseInt(ppvals[j + 1].toString());
				int lAgeEnd = Integer.parseInt(ppvals[j + 2].toString());
				if ( lAge >= lAgeStart && lAge <= lAgeEnd){
					return true;
				}

			}
		}
		
		return false;
	}
	
	@Deprecated
	public List<Pair<String,String>> getAvailableSLAs(){
		
		Object[] Slas = XMLHelper.selectDataFromXML( ParameterManager.getFileName(ParameterManager.PSLAProducts), "ProductCode", _appliance.Product.Code, "SLAID");
		
		int lAge = getAge();
		
		List<Pair<String,String>> slaNames = new ArrayList<Pair<String,String>>();
		for( int i = 0; i < Slas.length;i++ ){
		
			Object[] ppids = XMLHelper.selectDataFromXML( ParameterManager.getFileName(ParameterManager.PSLAPaymentPlans), "SLAID", Slas[i].toString(), "PaymentPlanID");
		
			plans: for( int k = 0; k < ppids.length;k++ ){
			
				Object[] ppvals = XMLHelper.selectDataFromXML( ParameterManager.getFileName(ParameterManager.PPaymentPlans), "ID", ppids[k].toString(), "NumberOfInstallments", "AgeStart", "AgeEnd" );
			
				for( int j = 0; j < ppvals.length;j+=3 ){
				
					if( !ppvals[j].toString().equals("0") )continue;
				
					int lAgeStart = Integer.parseInt(ppvals[j + 1].toString());
					int lAgeEnd = Integer.parseInt(ppvals[j + 2].toString());
					if ( lAge >= lAgeStart && lAge <= lAgeEnd){
						Object[] SLA = XMLHelper.selectDataFromXML(ParameterManager.getFileName(ParameterManager.PServiceLevelAgreements), "ID", Slas[i].toString(), "Name", "ID");
						slaNames.add(new Pair<String,String>( SLA[0].toString(), SLA[1].toString() ));
						break plans;
					}
				}
			}
		}
		
		return slaNames;
	}
}
