/*
 * Drives a service visit (a Sortie) from start-off to completion, charging and payment, across
 * four tab fragments that call back into this activity through the listener interfaces it
 * implements. getSortie is the single source of the visit: a locally saved draft takes precedence
 * over the shared active sortie, and most steps call SortieManager.saveAsDraft before or after
 * each XSoap request so local edits persist. Server callbacks switch to the UI thread before
 * touching tabs or dialogs. Tab visibility tracks progress: tab index 2 appears after start-off,
 * and tab index 3 appears only once the sortie is completed.
 */
package com.telraren.apprentice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.telraren.adapters.ServicesAdapter;
import com.telraren.apprentice.dialogs.ConfirmPayment;
import com.telraren.apprentice.fragments.Tab1Fragment;
import com.telraren.apprentice.fragments.Tab2Fragment;
import com.telraren.apprentice.fragments.Tab4Fragment;
import com.telraren.apprentice.fragments.Tab5Fragment;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.apprentice.interfaces.OnMoneyCollectedListener;
import com.telraren.apprentice.interfaces.OnSortieChargingListener;
import com.telraren.apprentice.interfaces.OnSortieCompletingListener;
import com.telraren.apprentice.interfaces.OnSortieStartOffListener;
import com.telraren.apprentice.interfaces.SortieContainer;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.apprentice.util.TabbedFragmentsActivity;
import com.telraren.core.ActivityBroker;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.AppData;
import com.telraren.data.FileManager;
import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.Appliance;
import com.telraren.remote.stubs.Operation;
import com.telraren.remote.stubs.PayBox;
import com.telraren.remote.stubs.PaymentMethod;
import com.telraren.remote.stubs.ServiceRequestType;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class CompleteServiceActivity extends TabbedFragmentsActivity
				implements SortieContainer, OnSortieCompletingListener, OnSortieChargingListener, 
							OnMoneyCollectedListener, OnSortieStartOffListener {
	
	/**
	 * Tabs are added in this order, and the later hideTab, showTab and selectTab calls use indices
	 * that follow it.
	 */
	@Override
	protected void onInit(Bundle savedInstanceState) {
		addTab("tab1", getResources().getString(R.string.sortie_tab1), Tab1Fragment.class, savedInstanceState);
		addTab("tab2", getResources().getString(R.string.sortie_tab2), Tab2Fragment.class, savedInstanceState);
		addTab("tab4", getResources().getString(R.string.sortie_tab4), Tab4Fragment.class, savedInstanceState);
		addTab("tab5", getResources().getString(R.string.sortie_tab5), Tab5Fragment.class, savedInstanceState);
		
		stylize();
		
		Sortie sortie = getSortie();
		
		// Tab index 3 stays hidden until completion; closeService reveals it after the server
		// accepts the completion.
		if(!sortie.IsCompleted)
			hideTab(3);
		
		if(SortieManager.isOngoingSortie(sortie.Code))
			showTab(2);
		else 
			hideTab(2);
		
		// The listener runs as each fragment is created, so tabs created later are also made
		// read-only for an immutable sortie.
		setOnTabChangeListener(new TabChangeListener() {
			@Override
			public void onTabCreated(Fragment fragment) {
				if(sortie.Immutable)
				{
					if(fragment instanceof Tab1Fragment)
						((Tab1Fragment)fragment).makeReadonly();
					else if(fragment instanceof Tab2Fragment)
						((Tab2Fragment)fragment).makeReadonly();
					else if(fragment instanceof Tab4Fragment)
						((Tab4Fragment)fragment).makeReadonly();
					else if(fragment instanceof Tab5Fragment)
						((Tab5Fragment)fragment).makeReadonly();
				}
			}
		});
		
		// Opens the first tab explicitly so its fragment exists before the user acts.
		onTabChanged("tab1");
		
		if(getSortie().Instance.LimitedSalesOpportunity)
			MessageFactory.showInfo(R.string.limited_sales_opportunity);
	}
	
	@Override
	public void assureProduct() {
		// The fragment is looked up by tag and may not exist yet, so a null result skips the
		// refresh.
		Tab1Fragment tab1F = (Tab1Fragment)getSupportFragmentManager().findFragmentByTag("tab1");
		
		if(tab1F != null)
			tab1F.populateAppliance(getSortie().Instance);
	}

	@Override
	public void onCompleting() {
		final Sortie sortie = getSortie();
		MessageFactory.showProgress(R.string.progress_processing);
		
		// A sortie cannot be completed without a product code.
		if(sortie.Instance.Product.Code==null) {
			MessageFactory.showWarning(R.string.product_not_specified);
			return;
		}
		
		Tab2Fragment tab2F = (Tab2Fragment)getSupportFragmentManager().findFragmentByTag("tab2");
		
		// Values from the second tab are copied onto the sortie only if that fragment has been
		// created; otherwise the sortie keeps its earlier values.
		if(tab2F != null){
			sortie.NoteHeaderID = tab2F.getNoteHeaderId();
			sortie.DefectNote = tab2F.getDefectNote();
			String email = tab2F.getEmail();
			sortie.Customer.Address.Email = email;
		}
		
		// The note must have at least 20 characters after trimming: "  replaced pump  " trims to
		// 12 and fails, and the user is sent back to tab index 1.
		if(sortie.DefectNote==null || sortie.DefectNote.trim().length()<20){
			MessageFactory.showError(R.string.defect_note_required);
			showTab(1);
			return;
		}
		
		closeService(sortie);
	}
	
	void closeService(final Sortie activeSortie) {
		final XSoap soap = new XSoap();
		
		// Saving the draft first keeps the collected edits locally even if the request fails.
		SortieManager.saveAsDraft(activeSortie);
		
		final CompleteServiceActivity self = this;
		soap.completeSortie(activeSortie, new XSoap.XSoapFeedHandlingException() {
			@Override
			public void Succeeded(WebMethodResult result) {
				MessageFactory.show(result);
				if(!result.HasErrors) {
					Sortie sortie = (Sortie)result.ReturnValue;
					
					// Only selected server fields are merged into the local sortie, so unsaved
					// local edits in other fields survive.
					activeSortie.Operations = sortie.Operations;
					activeSortie.IsCompleted = true;
					
					if(sortie.Cost!=null) {
						// Trip and labour are summed, for example Trip 15 plus Labour 40 gives
						// PaidForLabour 55; VAT is kept separate.
						activeSortie.PaidForLabour = sortie.Cost.Trip+sortie.Cost.Labour;
						activeSortie.PaidForVat = sortie.Cost.Vat;
					}
					
					activeSortie.Status = sortie.Status;
					
					// The appliance instance is replaced only for activation requests whose reply
					// carries one.
					if(sortie.Instance != null && sortie.Type==ServiceRequestType.Activation)
						activeSortie.Instance = sortie.Instance;
					
					// Saved again so the merged result and IsCompleted flag survive a restart; the
					// sortie is also recorded as the last completed one.
					SortieManager.saveAsDraft(activeSortie);
					SharedData.getCurrent().setLastCompletedSortie(activeSortie);
					
					runOnUiThread(new Runnable() {
						public void run() {
							self.showTab(3);
							self.selectTab(3);
						}
					});
				}
			}
			
			@Override
			public void Failed(Exception ex) {
				MessageFactory.showException(ex);
			}
		});
	}
	
	@Override
	public void onCharging(final Sortie sortie) {
		Tab5Fragment tab5F = (Tab5Fragment)getSupportFragmentManager().findFragmentByTag("tab5");
		onChargingStatic(sortie, tab5F);
	}
	
	/**
	 * Static so it can run with any Tab5Fragment the caller holds. It makes two server calls: this
	 * first one sends the charges with no payer, a zero amount and the flag false, and
	 * makeFinalCharging runs only if that call succeeds.
	 */
	public static void onChargingStatic(final Sortie sortie, final Tab5Fragment tab5F) {
		MessageFactory.showProgress(R.string.progress_processing);
		SortieManager.saveAsDraft(sortie);
		
		XSoap soap = new XSoap();
		soap.saveSortieCharges(sortie, null, 0D, false, new XSoap.XSoapFeedHandlingException() {
			@Override
			public void Succeeded(WebMethodResult result) {				
				if(!result.HasErrors) {
					MessageFactory.showToast(result);
					ActivityBroker.runOnUiThread(new Runnable() {
						public void run(){
							makeFinalCharging(sortie, tab5F);
						}
					});
				}
				else {
					MessageFactory.show(result);
				}
			}

			@Override
			public void Failed(Exception ex) {
				MessageFactory.showException(ex);
			}
		});
	}

	static void makeFinalCharging(final Sortie sortie, final Tab5Fragment tab5F) {
		MessageFactory.showProgress(R.string.progress_processing);
		// A cash payment transaction is opened before the dialog shows, so the dialog works within
		// it.
		PayBox payment = new PayBox();
		payment.Method = PaymentMethod.PaidCash;		
		SharedData.getCurrent().beginPaymentTransaction(payment);
		final ConfirmPayment cp = new ConfirmPayment();
		cp.setCoverage("Service");
		
		Utility.showDialog(cp, new DialogListener() {
			@Override
			public void onPositive(Object result) {				
				// The dialog result is an array holding the payer name and then the total as a
				// Double.
				Object[] payments = (Object[])result;
				final String payer = (String)payments[0];
				final double total = (Double)payments[1];
				
				XSoap soap = new XSoap();
				
				soap.saveSortieCharges(sortie, payer, total, true, new XSoap.XSoapFeedHandlingException() {
					@Override
					public void Succeeded(WebMethodResult result) {				
						if(!result.HasErrors) {
							MessageFactory.showToast(result);
							// The reply is comma-separated: the first part sets Immutable, and a
							// second part, when exactly two are present, carries the SMS code and
							// expiry. For example, "true,X" locks the sortie and passes "X" on.
							String[] data = result.ReturnValue.toString().split(",");
							sortie.Immutable = Boolean.parseBoolean(data[0]);
							sortie.IsCostSaved = true;
							
							// A zero total leaves any earlier Discount unchanged.
							if(total>0)
								sortie.Discount = total;
							
							if(data.length==2)
								sortie.setSMSCodeAndExpiry(data[1]);
							SortieManager.saveAsDraft(sortie);
							ActivityBroker.runOnUiThread(new Runnable() {
								public void run(){
									cp.dismiss();
									tab5F.onCharged(sortie);
								}
							});
						}
						else {
							// On a server-reported error the dialog stays open; only an exception
							// dismisses it.
							MessageFactory.show(result);
						}
					}

					@Override
					public void Failed(Exception ex) {
						cp.dismiss();
						MessageFactory.showException(ex);
					}
				});
			}
			
			@Override
			public void onNegative() {
			}			
		});
	}
	
	@Override
	public void onCollected() {
		Sortie sortie = getSortie();
		
		// the operations tab of a sortie opened completed is created later, read-only through onTabCreated
		if(sortie.Immutable && getSupportFragmentManager().findFragmentByTag("tab4") != null)
			((Tab4Fragment)getSupportFragmentManager().findFragmentByTag("tab4")).makeReadonly();
		
		// Deleting the draft means later getSortie calls fall back to the shared active sortie.
		AppData.setInvoicableSortie(sortie);
		SortieManager.deleteDraft(sortie);
	}

	@Override
	public void onStartOff(String nextSortie, boolean requireNextSortie) {
		// The next customer is enforced only when the caller says it is required.
		if(requireNextSortie && nextSortie==null) {
			MessageFactory.showMandatory(R.string.next_customer);
			return;
		}
		
		final Tab2Fragment tab2F = (Tab2Fragment)getSupportFragmentManager().findFragmentByTag("tab2");		
		
		MessageFactory.showProgress(R.string.progress_processing);
		final Sortie sortie = getSortie();
		
		final CompleteServiceActivity self = this;
		new XSoap().startOff(sortie.Code, sortie.DriveStartGaugeValue, sortie.DriveStartDateTime, 
				nextSortie, new XSoap.XSoapFeedHandlingException() {
			@Override
			public void Succeeded(WebMethodResult result) {
				MessageFactory.show(result);
				if(result.HasErrors)
					return;
				// The reply's return value becomes the sortie's new status before the local
				// start-off is recorded.
				getSortie().Status = (String)result.ReturnValue;
				
				SortieManager.startOff(getSortie().Code);
				runOnUiThread(new Runnable() {
					public void run() {
						// For a virtual appliance, the device must first be determined on the
						// second tab, so tab index 2 is hidden instead of enabled.
						if(sortie.Instance.Kind == Appliance.ApplianceKind.Virtual){
							tab2F.enableDeviceDetermination();
							self.hideTab(2);
						}
						else
							self.enableCompletion();
					}					
				});
			}
			@Override
			public void Failed(Exception ex) {
				MessageFactory.showException(ex);
			}			
		});

	}

	@Override
	public void enableCompletion() {
		// Posts to the UI thread, so it can be called from server callbacks.
		runOnUiThread(new Runnable() {
			public void run() {
				hideTab(2);
				showTab(2);
			}					
		});
	}

	@Override
	public Sortie getSortie() {
		Sortie sortie =  SharedData.getCurrent().getActiveSortie();
		// Each call reads again, so a draft saved since the last call is picked up.
		return SortieManager.hasDraft(sortie.Code) ?
				SortieManager.getDraft(sortie.Code) : sortie;
	}

	@Override
	public void printSortie() {
		final Sortie sortie = getSortie();

		XSoap soap = new XSoap();
		
		MessageFactory.showProgress(R.string.progress_processing);
		// The receipt text returned is handed to the print dialog under a "<customer name> /
		// <code>" title.
		soap.getSortieReceipt(sortie.Code, 1,  new XSoap.XSoapFeedPrimitive() {			
			@Override
			public void Succeeded(final Object result) {
				runOnUiThread(new Runnable() {
					public void run() {
						MessageFactory.hideProgress();
						openPrintDialog(sortie.Customer.FullName + " / " + sortie.Code, result.toString());
					}
				});
			}

			@Override
			public void Failed(Exception exp) {
				MessageFactory.showException(exp);
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The last-sorties item is hidden for activation sorties; the other items are set
		// regardless of state.
		setMenuItemVisibility(menu, R.id.mac_last_sorties, !getSortie().IsActivation);
    	setMenuItemVisibility(menu, R.id.mac_product_docs, true);    	
		setMenuItemVisibility(menu, R.id.mac_contract_control, true);
		setMenuItemState(menu, R.id.mac_contract_control, true);
		
    	setMenuItemVisibility(menu, R.id.mac_call_me, false);
    	setMenuItemVisibility(menu, R.id.mac_z_report, true);
    	setMenuItemVisibility(menu, R.id.mac_last_return_report, true);
    	setMenuItemVisibility(menu, R.id.mac_camera, true);
    	return true;
	}
	
	@Override
	public void onBackPressed() {
		Sortie sortie = getSortie();
		// Leaving is allowed when nothing is owed, when no charges were saved, or when payment is
		// saved. For example, a total of 80 with saved cost and no saved payment keeps the user
		// here.
		boolean costIsNotRequired = sortie.getTotalToCollect()==0;
		
		// Leaving is blocked while saved charges still wait for payment
		if(costIsNotRequired || !sortie.IsCostSaved || sortie.IsPaymentSaved)
			super.onBackPressed();
	}
	
	@Override
	public void onContractControl() {
		Intent contractSales = new Intent(this, ContractSalesActivity.class);
		// The flag opens contract sales in simulation mode.
		contractSales.putExtra(ContractSalesActivity.IS_SIMULATION, true);
		startActivity(contractSales);
	}
	
	@Override
	public void onOpeningCamera() {
		Intent cameraActivity = new Intent(this, CameraActivity.class);
		// The photo subject is identified by type "Sortie" and the sortie code.
		cameraActivity.putExtra("subjectType", "Sortie");
		cameraActivity.putExtra("subjectId", getSortie().Code);
		startActivity(cameraActivity);
	}
	
	@Override
	public void onShowDeviceHistory() {
		XSoap soap = new XSoap();
		
		Utility.showActivityIndicator(this);
		soap.getApplianceHistory(getSortie().Instance.ID, new XSoap.XSoapFeedRaw() {
			@Override
			public void Succeeded(SoapObject result) {
				final ArrayList<Sortie> sorties = new ArrayList<Sortie>();
				// A null reply gives an empty history; otherwise each property is parsed as one
				// past sortie.
				if(result!=null){
					for(int i=0; i< result.getPropertyCount(); i++)
						sorties.add(new Sortie((SoapObject)result.getProperty(i)));
				}
											
				Utility.hideActivityIndicator();
				runOnUiThread(new Runnable() {
					public void run() {
						showHistory(sorties);
					}					
				});
				Log.d("Device Fistory", String.valueOf(result));
			}
		});
	}
	
	void showHistory(ArrayList<Sortie> sorties) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_device_history);
		
		ArrayList<SparseArray<String>> items = new ArrayList<SparseArray<String>>();
		
		// Each row is a SparseArray keyed by the ServicesAdapter view ids for title, detail, time
		// and technician.
		for(Sortie sortie : sorties) {
			SparseArray<String> map = new SparseArray<String>();
			
			map.put(R.id.title, sortie.Code);
			
			ArrayList<String> messages = new ArrayList<String>();
			// Each operation becomes one "reclamation | closing text | inventory item" line, and
			// the note is the last line. The lines are joined with CRLF.
			for(Operation operation : sortie.Operations)
				messages.add(Utility.join(" | ", new String[] {
						operation.ReclamationCode, 
						operation.ClosingCodeText, 
						operation.InventoryItemCode}));
			
			messages.add(sortie.Note);
			
			map.put(R.id.detail, Utility.join("\r\n", messages.toArray()));
			map.put(R.id.time, Utility.toDateTimeString(sortie.ActualStartDateTime));
			map.put(R.id.technician, sortie.Technician);
			items.add(map);
		}
		
		// The list is display-only; tapping an item does nothing.
		builder.setAdapter(new ServicesAdapter(this, items), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			}
		});
		builder.show();
	}

	@Override
	public void onShowProductDocs() {
		// Documents are requested by the product code of the sortie's appliance.
		FileManager.getProductDocuments(getSortie().Instance.Product.Code);
	}
}
