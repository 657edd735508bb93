/*
 * Lists the technician's sorties so a customer can be called automatically. onCreate queries the
 * services for the current date over SOAP, rebuilds SortieManager.sorties from the response plus
 * any drafts, and then fills the list on the UI thread. Tapping a row selects it and reveals its
 * thumbnail; tapping the thumbnail asks for a minute count, asks for confirmation and then runs
 * AutoCaller. AutoCaller starts the call and polls for its result in the background. An accepted
 * call makes the sortie active and opens the completion screen, while any other outcome disables
 * the selected row. List positions index SortieManager.sorties directly, so both must stay in the
 * same order.
 */
package com.telraren.apprentice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telraren.adapters.OnAdapterCreatingListener;
import com.telraren.adapters.ServicesAdapter;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.FragmentActivityBase;
import com.telraren.core.Settings;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.AutoCallResult;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class ShowCustomersActivity extends FragmentActivityBase {
	/**
	 * adapter and list are assigned in showInternalServices. selectedItem is the row whose
	 * thumbnail is visible, and selectedItemIndex is its position, -1 until a row is tapped.
	 */
	ServicesAdapter adapter;

	View selectedItem;

	ListView list;

	int selectedItemIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_services);
		
		// queryServices ignores its View argument, so a null current focus here does no harm.
		View view = getCurrentFocus();
		queryServices(view);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Shows the activity indicator, which showInternalServices hides once the list is filled.
	 */
	public void queryServices(View v) {
		Settings.checkMandatoryUpgrade();
		Utility.showActivityIndicator(this);
		queryServicesInternal(new Date());
	}

	/**
	 * The chosen entry is parsed as the call length; picking the third item gives "30", so
	 * callCustomer receives 30.
	 */
	void selectMinutes(final Sortie sortie) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_minute);
		builder.setItems(minuteChoices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callCustomer(sortie, Integer.valueOf(minuteChoices[which]));
			}
		});
		builder.show();
	}

	/**
	 * On confirmation the indicator is shown on whichever activity is current and the automated
	 * call starts. Success opens the completion screen for this sortie, and failure disables the
	 * row remembered in selectedItemIndex.
	 */
	void callCustomer(final Sortie sortie, final int minutes) {
		MessageFactory.confirm(R.string.ivr_call,
				String.format(getString(R.string.are_you_sure_to_call), sortie.Customer.FullName), new MessageFactory.OnConfirmListener() {
					@Override
					public void onConfirm() {
						Activity activity = ActivityBroker.getInstance().current();
						Utility.showActivityIndicator(activity, getString(R.string.waiting_for_customer_answer));
						new AutoCaller(sortie, minutes, new AutoCallAnswerListener() {
							@Override
							public void Succeded() {
								SharedData.getCurrent().setActiveSortie(sortie);
								Intent intent = new Intent(ActivityBroker.getInstance().current(), CompleteServiceActivity.class);
								startActivity(intent);
							}

							@Override
							public void Failed() {
								// child views are indexed relative to the first visible row
								View row = list.getChildAt(selectedItemIndex - list.getFirstVisiblePosition());
								if (row != null)
									row.setEnabled(false);
							}
						}).Call();
					}
				});
	}

	public interface AutoCallAnswerListener {
		void Succeded();

		void Failed();
	}

	/**
	 * Runs one automated call per instance: doInBackground starts and polls it, and onPostExecute
	 * turns the outcome into a message and a listener callback.
	 */
	public class AutoCaller extends AsyncTask<String, Integer, AutoCallResult> {
		int minutes;
		Sortie sortie;
		AutoCallAnswerListener listener;

		public AutoCaller(Sortie sortie, int minutes, AutoCallAnswerListener listener) {
			this.sortie = sortie;
			this.minutes = minutes;
			this.listener = listener;
		}

		public void Call() {
			this.execute();
		}

		@Override
		protected AutoCallResult doInBackground(String... arg0) {

			int i = 0;

			AutoCallResult autoCallResult = AutoCallResult.Unspecified;
			XSoap soap = new XSoap();
			// A null result or one with errors skips polling, so the task returns Unspecified.
			WebMethodResult wmr = soap.autoCallCustomer(sortie.Code, minutes);
			if (wmr != null) {
				if (wmr.HasErrors)
					MessageFactory.show(wmr);
				else {
					// The return value holds a call id and a duration separated by "|". The
					// duration divided by 10 is the most polls made; "id|65" gives 6 polls, about
					// one minute of waiting.
					String scallID = (String) wmr.ReturnValue;
					String[] callinfo = scallID.split("\\|");
					String callID = callinfo[0];
					int icallDuration = Integer.valueOf(callinfo[1]);
					icallDuration /= 10;
					// Polling stops when the polls run out or the result's ordinal passes
					// Processing, so this relies on the enum placing every pending state at or
					// before Processing.
					while (icallDuration-- > 0 && autoCallResult.ordinal() <= AutoCallResult.Processing.ordinal()) {
						publishProgress(++i);
						try {
							Thread.sleep(10000);   // Every 10 seconds we check the result
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						autoCallResult = soap.queryAutoCallResult(callID);
					}
					// Only Accepted, Declined and Suspended are kept; any other result left after
					// the loop, including one still processing, becomes NoAnswer.
					if (autoCallResult != AutoCallResult.Accepted && autoCallResult != AutoCallResult.Declined
							&& autoCallResult != AutoCallResult.Suspended)
						autoCallResult = AutoCallResult.NoAnswer;
				}
			}
			return autoCallResult;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(AutoCallResult result) {
			Utility.hideActivityIndicator();
			switch (result) {
			case Accepted:
				MessageFactory.alert(R.string.confirm_continue, R.string.auto_call_result_accepted, new MessageFactory.OnConfirmListener() {
					@Override
					public void onConfirm() {
						listener.Succeded();
					}
				});
				return;
			case Declined:
				MessageFactory.showError(R.string.auto_call_result_declined);
				break;
			case NoAnswer:
				MessageFactory.showWarning(R.string.auto_call_result_noanswer);
				break;
			case Suspended:
				MessageFactory.showWarning(R.string.auto_call_result_suspended);
				break;
			default:
				break;
			}
			listener.Failed();
		}
	}

	static String[] minuteChoices = { "10", "20", "30", "45" };

	private void queryServicesInternal(Date date) {
		XSoap.XSoapFeedRawWithOut callback = new XSoap.XSoapFeedRawWithOut() {
			@Override
			public void Succeeded(SoapObject service_object, HashMap<String, Object> result_data) {
				
				// The shared list is cleared before refilling so repeated queries do not duplicate
				// entries; drafts are then prepended.
				SortieManager.sorties.clear();

				if (service_object != null) {
					int cnt = service_object.getPropertyCount();
					for (int i = 0; i < cnt; i++) {
						Sortie sortie = new Sortie((SoapObject) service_object.getProperty(i));
						SortieManager.sorties.add(sortie);
					}
				}
				SortieManager.prependDrafts();
				runOnUiThread(showInternalServices);
			}
		};
		XSoap soap = new XSoap();
		HashMap<String, Object> result = new HashMap<String, Object>();
		// The map passed to queryServices starts with upToDate true and a null downloadPath.
		result.put("upToDate", true);
		result.put("downloadPath", null);
		soap.queryServices(date, result, callback);
	}

	/**
	 * Builds one SparseArray per sortie, keyed by row view ids, in the same order as
	 * SortieManager.sorties, so adapter positions map straight back to sorties.
	 */
	Runnable showInternalServices = new Runnable() {
		@Override
		public void run() {
			Activity activity = ActivityBroker.getInstance().current();
			list = (ListView) findViewById(R.id.list);
			ArrayList<SparseArray<String>> items = new ArrayList<SparseArray<String>>();
			for (final Sortie sortie : SortieManager.sorties) {
				SparseArray<String> item = new SparseArray<String>();
				item.put(R.id.title, sortie.Code);
				item.put(R.id.detail, sortie.Instance.Address);
				item.put(R.id.time, Utility.toDateTimeString((sortie.PlannedStartDateTime)));
				item.put(R.id.technician, sortie.Customer.FullName);
				items.add(item);
			}
			adapter = new ServicesAdapter(activity, items);
			adapter.setOnAdapterCreatingListener(new OnAdapterCreatingListener() {
				@Override
				public void OnCreating(View view, int position) {
					if (view.getId() == R.id.title) {
						TextView title = (TextView) view;
						String code = title.getText().toString();
						Sortie s = SortieManager.sorties.get(position);
						boolean cancelled = s.Status.startsWith("Cancelled");
						// A draft takes precedence over cancellation, so a cancelled sortie that
						// has a draft shows blue rather than red.
						title.setTextColor(SortieManager.hasDraft(code) ? Color.BLUE : cancelled ? Color.RED : Color.BLACK);
					}
				}
			});
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// While invoicing is required, no row can be selected.
					if (SharedData.getCurrent().isInvoicingRequired(null)) {
						MessageFactory.showError(R.string.invoicing_required);
						return;
					}
					final Sortie sortie = SortieManager.sorties.get(position);
					// The previous row's thumbnail is hidden first, so at most one thumbnail is
					// visible at a time.
					if (selectedItem != null)
						selectedItem.findViewById(R.id.thumbnail).setVisibility(View.GONE);
					selectedItem = view;
					selectedItemIndex = position;
					view.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
					view.findViewById(R.id.thumbnail).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							selectMinutes(sortie);
						}
					});

				}
			});
			Utility.hideActivityIndicator();
		}
	};
}
