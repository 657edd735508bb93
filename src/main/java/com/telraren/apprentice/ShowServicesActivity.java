/*
 * Lists service visits for a chosen date in one of three modes picked from intent extras:
 * known-appliance visits to complete, unknown-appliance (manual) visits, or unassigned visits to
 * dispatch to a technician. Each mode has a Runnable that builds one SparseArray row per item from
 * the matching static list in SortieManager, keyed by the row's view ids, then binds a
 * ServicesAdapter and a click handler. queryServices fetches over SOAP, refills that list in the
 * callback and reposts the mode's Runnable on the UI thread. In dispatch mode, dismissing the
 * DispatchService dialog sends the chosen technician and, on success, rebuilds the rows through
 * notifyDataSetChanged.
 */
package com.telraren.apprentice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.telraren.adapters.OnAdapterCreatingListener;
import com.telraren.adapters.ServicesAdapter;
import com.telraren.apprentice.dialogs.DispatchService;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DateControl;
import com.telraren.core.FragmentActivityBase;
import com.telraren.core.Settings;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.ManualSortie;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class ShowServicesActivity extends FragmentActivityBase {
	/**
	 * Values for the ACTION_TYPE and SERVICE_TYPE_MESSAGE extras; any action other than
	 * ENTER_SERVICE means dispatch mode, and any service type other than KNOWN_APPLIANCE means
	 * manual mode.
	 */
	public static String DISPATCH_SERVICES="dispatch_services";
	public static String ENTER_SERVICE="enter_service";
	public static String UNKNOWN_APPLIANCE="unknown_appliance";
	public static String KNOWN_APPLIANCE="known_appliance";

	public static String SERVICE_TYPE_MESSAGE="SERVICE_TYPE";
	public static String ACTION_TYPE="ACTION_TYPE";

	/**
	 * Holds the date the user queries for; onCreate starts it at the current time and
	 * queryServices reads it.
	 */
	private DateControl dateOfQuery=null;

	ListView list;
	ServicesAdapter adapter;

	private String actionType=null;
	private String serviceType=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_services);

		//get services type
		Intent activityparams = getIntent();
		actionType = activityparams.getStringExtra(ACTION_TYPE);
		serviceType = activityparams.getStringExtra(SERVICE_TYPE_MESSAGE);

		// Both extras are dereferenced with equals, so a launch without them throws here. The
		// first render shows whatever the SortieManager list already holds, before any query.
		if (actionType.equals(ENTER_SERVICE)) {
			if (serviceType.equals(KNOWN_APPLIANCE)) {
				this.setTitle(R.string.title_activity_show_services);
				showInternalServices.run();
			} else {
				this.setTitle(R.string.title_activity_show_manual_services);
				showManualServices.run();
			}
		} else {
			this.setTitle(R.string.title_activity_dispatch_services);
			showUnassignedServices.run();
		}

		//query date
		dateOfQuery=(DateControl) findViewById(R.id.date_of_query);
		dateOfQuery.setTime(Calendar.getInstance());
	}

	@Override
	protected void onStart() {
		super.onStart();

		//check the outdated drafts
		if (actionType.equals(ENTER_SERVICE) && serviceType.equals(KNOWN_APPLIANCE)) {
			// onStart runs after onCreate and again each time the activity returns to view, so
			// outdated drafts are pruned and the list redrawn on every return.
			checkOutdatedDrafts.run();
		}
	}

	// check outdated drafts
	Runnable checkOutdatedDrafts = new Runnable() {
		@Override
		public void run() {
			try {
				final Calendar time=Calendar.getInstance();
				// The cutoff is 400 hours (16 days 16 hours) before now; at noon on day 20 it
				// falls at 20:00 on day 3.
				time.add(Calendar.HOUR, -400);
				FileFilter draftFilter =new FileFilter() {
					@Override
					public boolean accept(File f) {
						// Only regular files whose name ends in ".draft", in any letter case, and
						// whose last change is strictly before the cutoff are accepted.
						if (!f.isFile() || !f.getName().toLowerCase(Locale.ENGLISH).endsWith(".draft")) { return false; }
						Date date =new Date(f.lastModified());
						int result =date.compareTo(time.getTime());
						return result<0;
					}
				};
				Activity current=ActivityBroker.getInstance().current();
				// If listFiles returns null, the loop throws and the catch below logs it, so the
				// redraw does not run.
				File[] files = current.getFilesDir().listFiles(draftFilter);
				for (File draft: files) {
					String name=draft.getName();
					// The sortie code is the name without its extension, so "A123.draft" gives
					// "A123"; a name whose only dot is at index 0 is skipped.
					int index=name.lastIndexOf(".");
					if (index>0) {
						String sortieCode=name.substring(0, index);
						Sortie sortie=SortieManager.getDraft(sortieCode);
						if (sortie!=null) {
							SortieManager.deleteDraft(sortie);
						}
					}
				}
				// Redraw so rows whose drafts were just deleted lose their blue draft colour.
				showInternalServices.run();
			} catch (Exception e) {
				Log.e("?kdroit:checkOutdatedDrafts", String.valueOf(e));
			}
		}
	};

	// show ENTER_SERVICE, KNOWN_APPLIANCE on the screen
	Runnable showInternalServices =new Runnable() {
		public void run() {
			final Activity context=ActivityBroker.getInstance().current();
			list=(ListView)findViewById(R.id.list);

			final ArrayList<SparseArray<String>> servicesList=new ArrayList<SparseArray<String>>();
			SparseArray<String> map=null;
			for (Sortie sortie:SortieManager.sorties) {
				// The address is cut at the dashed separator if one is present; otherwise CRLF is
				// appended so the separator added below starts on a new line.
				int splitterLocation=sortie.Instance.Address.indexOf("---------------");
				String address;
				if (splitterLocation!=-1)
					address=sortie.Instance.Address.substring(0, splitterLocation);
				else
					address=sortie.Instance.Address.concat("\r\n");
				
				
				String productName = (sortie.Instance.Product!=null && sortie.Instance.Product.Name!=null) ? sortie.Instance.Product.Name : "N/A";
				
				String details=address
						.concat("---------------\r\n")
						.concat(productName).concat("\r\n")
						.concat(sortie.ServiceRequestType);
				
				map=new SparseArray<String>();
				map.put(R.id.title, sortie.Code);
				map.put(R.id.detail, details);
				// With a time slot, the row shows the date plus the slot text; without one, the
				// full date and time.
				map.put(R.id.time, sortie.TimeSlot==null ? Utility.toDateTimeString(sortie.PlannedStartDateTime) :Utility.toDateString(sortie. PlannedStartDateTime) +" "+ sortie.TimeSlot);				
				map.put(R.id.technician, sortie.Customer.FullName);
				servicesList.add(map);
			}
			//adapt the services list
			adapter=new ServicesAdapter(context, servicesList);
			// Called for each created view; only the title is coloured. Blue if a draft exists,
			// else red if the status starts with "Cancelled", else black; magenta for
			// WasDeviceUnknown overrides all three. itemIndex indexes SortieManager.sorties, which
			// matches because the rows were built from it in the same order.
			adapter.setOnAdapterCreatingListener(new OnAdapterCreatingListener() {
				@Override
				public void OnCreating(View v, int itemIndex) {
					if (v.getId()==R.id.title) {
						TextView textview =(TextView)v;
						String sortieCode=textview.getText().toString();
						Sortie sortie=SortieManager.sorties.get(itemIndex);
						boolean isCancelled =sortie.Status.startsWith("Cancelled");
						textview.setTextColor(SortieManager.hasDraft(sortieCode) ? Color.BLUE : (isCancelled?Color.RED:Color.BLACK));
						
						//mark deleted
						if (sortie.WasDeviceUnknown) {
							textview.setTextColor(Color.MAGENTA);
						}
					}
				}
			});
			//set the adapter
			list.setAdapter(adapter);
			//set on item click listener
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position maps straight onto SortieManager.sorties for the same reason; a
					// sortie that requires invoicing shows an error and does not open.
					Sortie sortie= SortieManager.sorties.get(position);
					//PREVENT INVOICING REQUIRED
					if (SharedData.getCurrent().isInvoicingRequired(sortie)) {
						MessageFactory.showError(R.string.invoicing_required);
						return;
					}
					
					// CompleteServiceActivity gets its sortie from SharedData, so it must be set
					// before starting it.
					SharedData.getCurrent().setActiveSortie(sortie);
					Intent intent = new Intent(context, CompleteServiceActivity.class);
					startActivity(intent);
				}
			});

			// Hides the indicator that queryServices shows before querying.
			Utility.hideActivityIndicator();
		}
	};

	// show ENTER_SERVICE, UNKNOWN_APPLIANCE on the screen
	Runnable showManualServices =new Runnable() {
		public void run() {
			final Activity context=ActivityBroker.getInstance().current();
			list=(ListView)findViewById(R.id.list);
			final ArrayList<SparseArray<String>> manualServicesList=new ArrayList<SparseArray<String>>();
			SparseArray<String> map=null;
			// Manual rows carry no technician; the title turns red when the status starts with
			// "Cancelled", else black.
			for (ManualSortie manualSortie:SortieManager.manualSorties) {
				map=new SparseArray<String>();
				map.put(R.id.title, manualSortie.Code);
				map.put(R.id.detail, manualSortie.CustomerAddress);
				map.put(R.id.time, Utility.toDateTimeString(manualSortie.PlannedStartDateTime));
				manualServicesList.add(map);
			}
			//adapt the services list
			adapter=new ServicesAdapter(context, manualServicesList);
			adapter.setOnAdapterCreatingListener(new OnAdapterCreatingListener() {

				@Override
				public void OnCreating(View v, int itemIndex) {
					if (v.getId()==R.id.title) {
						TextView textview =(TextView)v;
						String code=textview.getText().toString();
						ManualSortie sortie=SortieManager.manualSorties.get(itemIndex);
						boolean isCancelled =sortie.Status.startsWith("Cancelled");
						textview.setTextColor(isCancelled?Color.RED:Color.BLACK);
					}
				}
			});
			//set the adapter
			list.setAdapter(adapter);
			//set on item click listener
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ManualSortie sortie= SortieManager.manualSorties.get(position);
					// UnlocatedApplianceActivity reads this through getActiveManualSortie in its
					// populate step.
					SharedData.getCurrent().setActiveManualSortie(sortie);
					Intent intent = new Intent(context, UnlocatedApplianceActivity.class);
					startActivity(intent);
				}
			});

			Utility.hideActivityIndicator();
		}
	};

	// show DISPATCH_SERVICES on the screen
	Runnable showUnassignedServices =new Runnable() {
		public void run() {
			// The cast gives access to getTransporterBundle and getSupportFragmentManager for the
			// dispatch dialog.
			final FragmentActivityBase context=(FragmentActivityBase)ActivityBroker.getInstance().current();
			list=(ListView)findViewById(R.id.list);

			final ArrayList<SparseArray<String>> unassignedServicesList=new ArrayList<SparseArray<String>>();
			SparseArray<String> map=null;
			for (Sortie sortie:SortieManager.unassignedSorties) {
				map=new SparseArray<String>();
				map.put(R.id.title, sortie.Code);
				map.put(R.id.detail, sortie.Instance.Address);
				map.put(R.id.time, Utility.toDateTimeString(sortie.PlannedStartDateTime));
				map.put(R.id.technician, sortie.Technician);
				unassignedServicesList.add(map);
			}
			//adapt the services list
			adapter=new ServicesAdapter(context, unassignedServicesList);
			//set the adapter
			list.setAdapter(adapter);
			//set on item click listener
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DispatchService dialog =new DispatchService();
					// Kept in a field because DispatchServiceListener reads the chosen sortie when
					// the dialog is dismissed.
					sortieToDispatch=SortieManager.unassignedSorties.get(position);
					dialog.setSortie(sortieToDispatch, context.getTransporterBundle());
					dialog.setOnDismissListener(new DispatchServiceListener());
					dialog.show(context.getSupportFragmentManager(),"DISPATCH_SERVICE");
				}
			});

			Utility.hideActivityIndicator();
		}
	};

	/**
	 * Rebuilds the dispatch rows from SortieManager.unassignedSorties on the UI thread, since it
	 * is called from a SOAP callback. Only the adapter is replaced; the click listener set in
	 * showUnassignedServices stays on the list.
	 */
	protected void notifyDataSetChanged() {
		final Activity self =this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<SparseArray<String>> unassignedServicesList=new ArrayList<SparseArray<String>>();
				SparseArray<String> map=null;
				for(Sortie sortie:SortieManager.unassignedSorties) {
					map=new SparseArray<String>();
					map.put(R.id.title, sortie.Code);
					map.put(R.id.detail, sortie.Instance.Address);
					map.put(R.id.time, Utility.toDateTimeString(sortie.PlannedStartDateTime));
					map.put(R.id.technician, sortie.Technician);
					unassignedServicesList.add(map);
				}
				//adapt the services list
				adapter=new ServicesAdapter(self, unassignedServicesList);
				//make a final action -> set the adapter
				list.setAdapter(adapter);
			}
		});
	}

	private Sortie sortieToDispatch=null;
	/**
	 * Runs on every dismissal of the dialog. The technician code is read under
	 * DispatchService.TECH_CODE from the activity's transporter bundle, the same bundle handed to
	 * the dialog in setSortie.
	 */
	private class DispatchServiceListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			//dispatch the service
			final Sortie dispatched=sortieToDispatch;
			String code=dispatched.Code;
			final String techCode=getTransporterBundle().getString(DispatchService.TECH_CODE);
			new XSoap().dispatchService(code, techCode, new XSoap.XSoapFeed() {
				@Override
				public void Succeeded(WebMethodResult result) {
					MessageFactory.show(result);
					if (!result.HasErrors) {
						// The local sortie gets the new technician only when the server reports no
						// errors, so the rebuilt row shows the updated assignment.
						dispatched.Technician=techCode;
						notifyDataSetChanged();
					}
				}
			});
		}
	}

	public void queryServices(View view) {
		//check for mandatory upgrade
		Settings.checkMandatoryUpgrade();
		
		//query the services
		Utility.showActivityIndicator(this);
		// The picked date is converted to GMT before it is sent; the mode chosen below mirrors
		// onCreate.
		Date dateFrom=Utility.toGMTDate(dateOfQuery.getTime());
		if (actionType.equals(ENTER_SERVICE)) {
			if (serviceType.equals(KNOWN_APPLIANCE)) {
				queryServicesInternal(dateFrom);
			} else {
				queryManualServicesInternal(dateFrom);
			}
		} else {
			queryUnassignedServices(dateFrom);
		}
	}

	private void queryServicesInternal(final Date date) {
		XSoap.XSoapFeedRawWithOut handler =new XSoap.XSoapFeedRawWithOut() {
			@Override
			public void Succeeded(SoapObject returnValue, HashMap<String,Object> out) {
	            // The list is cleared first, so a null result leaves it empty. Drafts are
	            // prepended after the server rows are loaded, and the redraw is posted to the UI
	            // thread because it touches the ListView.
	            SortieManager.sorties.clear();
				if (returnValue!=null)
					for (int i=0; i<returnValue.getPropertyCount(); i++)
						SortieManager.sorties.add(new Sortie((SoapObject)returnValue.getProperty(i)));
				//Prepend drafts
				SortieManager.prependDrafts();
				//show services
				runOnUiThread(showInternalServices);
			}
		};

		XSoap soap=new XSoap();
		HashMap<String,Object> map=new HashMap<String,Object>();
		map.put("upToDate", true);
		map.put("downloadPath", null);
		soap.queryServices(date, map, handler);
	}

	private void queryManualServicesInternal(final Date date) {
		XSoap.XSoapFeedRaw handler =new XSoap.XSoapFeedRaw() {
			@Override
			public void Succeeded(SoapObject returnValue) {
	            SortieManager.manualSorties.clear();
				if (returnValue!=null)
					for (int i=0; i<returnValue.getPropertyCount(); i++)
						SortieManager.manualSorties.add(new ManualSortie((SoapObject)returnValue.getProperty(i)));
				//show services
				runOnUiThread(showManualServices);
			}
		};
		new XSoap().queryManualServices(date, handler);
	}

	private void queryUnassignedServices(final Date date) {
		XSoap.XSoapFeedRaw handler =new XSoap.XSoapFeedRaw() {
			@Override
			public void Succeeded(SoapObject returnValue) {
	            SortieManager.unassignedSorties.clear();
				if (returnValue!=null)
					for (int i=0; i<returnValue.getPropertyCount(); i++)
						SortieManager.unassignedSorties.add(new Sortie((SoapObject)returnValue.getProperty(i)));
				//show services
				runOnUiThread(showUnassignedServices);
			}
		};
		new XSoap().queryUnassignedServices(date, handler);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//print
		setMenuItemVisibility(menu, R.id.mac_print, true);
		//if the amount is equal zero, enable the print option if the service is set.
		Sortie service=SharedData.getCurrent().getActiveSortie();
		// With no active sortie the total counts as 0, but print still stays disabled because it
		// needs a sortie.
		double total=service!=null ? service.getTotalToCollect() : 0;
		boolean zeroAmount =total==0;
		// Print is enabled when the active sortie has nothing to collect (exactly 0) or its
		// payment is saved; a total of 35.5 with no saved payment leaves it disabled.
		setMenuItemState(menu, R.id.mac_print, service!=null && (zeroAmount || service.IsPaymentSaved));
		setMenuItemVisibility(menu, R.id.mac_call_me, false);
		setMenuItemVisibility(menu, R.id.mac_z_report, true);
		setMenuItemVisibility(menu, R.id.mac_last_return_report, true);

		return true;
	}
	
}
