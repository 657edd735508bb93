/*
 * Lists incoming stock transfers for a chosen date range, shows the items of the tapped transfer
 * and sends a receiving confirmation for it. The query button fetches transfers over SOAP into the
 * shared receiving notifier, whose collection backs the upper list. Tapping a row stores that
 * transfer in current and turns its items into editable rows in data. The confirm button sends the
 * rows of data for current, and on an error-free reply removes current from the notifier. Each
 * refresh of the upper list goes through rebindList, which also hides the progress indicator shown
 * before each call.
 */
package com.telraren.apprentice.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telraren.adapters.CustomArrayAdapter;
import com.telraren.adapters.ReceivingItemAdapter;
import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DateControl;
import com.telraren.core.Utility;
import com.telraren.core.ViewPopulator;
import com.telraren.core.XSoap;
import com.telraren.data.DataChangeNotifier;
import com.telraren.remote.stubs.CommonApprovalStatus;
import com.telraren.remote.stubs.StockTransfer;
import com.telraren.remote.stubs.StockTransferItem;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class InventoryReceiving extends Fragment {

	private ListView receivingList;
	private ListView itemsList;

	private ReceivingItemAdapter adapter;

	/**
	 * One SparseArray per item row, keyed by view IDs (barcode, item name, healthy and scrap
	 * quantity), with every value stored as text; created in onActivityCreated and refilled by
	 * bindItems.
	 */
	private ArrayList<SparseArray<String>> data;

	/**
	 * Transfer picked in the upper list; confirmReceiving needs it non-null and resets it to null
	 * after a successful confirmation.
	 */
	private StockTransfer current = null;

	CustomArrayAdapter<StockTransfer> receivingsAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frg_inv_receiving, container, false);
	
		this.prepare(rootView);
		
		// Any change reported by the receiving notifier refreshes the upper list; the listener is
		// registered under this class object.
		DataChangeNotifier.receivingNotifier().addListener(InventoryReceiving.class, new DataChangeNotifier.OnChangeListener() {
			
			@Override
			public void OnChanged() {
				rebindList();
			}
		});
		
		return rootView;
	}
	
	private void prepare(final View root){
		
		this.receivingList = (ListView)root.findViewById(R.id.receiving_list);
		this.itemsList = (ListView)root.findViewById(R.id.receiving_item_list);
		
		Button queryButton = (Button)root.findViewById(R.id.action_query);
		
		final DateControl startDateControl = (DateControl)root.findViewById(R.id.start_date);
		final DateControl endDateControl = (DateControl)root.findViewById(R.id.end_date);
		
		final InventoryReceiving self = this;
		
		Button receivingButton = (Button)root.findViewById(R.id.action_confirm);
		
		receivingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				self.confirmReceiving();				
			}
		});
		
		queryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Both picker times are converted with toGMTDate before they reach the query.
				Date start = Utility.toGMTDate(startDateControl.getTime());
				Date end = Utility.toGMTDate(endDateControl.getTime());
				
				self.queryReceivings(start, end);
			}
		});
		
		this.receivingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
		    	
		    	// The tapped position indexes the notifier's records directly, so the list order
		    	// has to match the notifier's order.
		    	current = (StockTransfer) DataChangeNotifier.receivingNotifier().getAt(position);		    	
		    	bindItems(current.Items);
		    }

		});
		
		ViewPopulator<StockTransfer> populator = new ViewPopulator<StockTransfer>() {
			
			@Override
			public void populateView(int index, View view, ViewGroup parent, StockTransfer current) {
				TextView sender = (TextView) view.findViewById(R.id.sender);
				TextView body = (TextView) view.findViewById(R.id.body);
				TextView when = (TextView) view.findViewById(R.id.date);

				sender.setText(current.Source);
				body.setText(current.WayBillNumber);
				when.setText(Utility.toDateString(current.CreateDate));
			}
		};
		
		// The adapter is handed the notifier's getAll() collection once; later refreshes only call
		// notifyDataSetChanged, so they show changes made to that same collection.
		receivingsAdapter = new CustomArrayAdapter<StockTransfer>(getActivity(),
				android.R.layout.simple_spinner_item,
				R.layout.list_row_of_message,
				populator,
				DataChangeNotifier.receivingNotifier().getAll());
		
		this.receivingList.setAdapter(receivingsAdapter);
		
	}

	private void confirmReceiving(){
		if(current == null){
			MessageFactory.showToast(R.string.select_a_record, 1000);
			return;
		}
		
		String id = current.ID;
		// Three parallel arrays with one slot per row of data in list order; index i of each
		// describes the same item.
		String[] barcodes = new String[data.size()];
		int[] healthyQuantities = new int[data.size()];
		int[] scrapQuantities = new int[data.size()];
		
		int counter = 0;
		for (SparseArray<String> item : data) {
			barcodes[counter] = item.get(R.id.barcode);
			// Quantities are kept as strings, so parseInt throws NumberFormatException on an empty
			// or non-numeric cell.
			healthyQuantities[counter] = Integer.parseInt(item.get(R.id.healthy_quantity));
			scrapQuantities[counter] = Integer.parseInt(item.get(R.id.scrap_quantity));
			counter++;
		}
		
		XSoap soap = new XSoap();
		MessageFactory.showProgress(R.string.progress_processing);
		soap.confirmReceiving(id, barcodes, healthyQuantities, scrapQuantities, new XSoap.XSoapFeed() {
			
			@Override
			public void Succeeded(WebMethodResult result) {
				MessageFactory.show(result);
				
				// Only an error-free reply marks the transfer Approved and drops it from the
				// notifier; with errors current stays selected so the confirmation can be sent
				// again.
				if(!result.HasErrors){
					current.Status = CommonApprovalStatus.Approved;
					DataChangeNotifier.receivingNotifier().remove(current);
					current = null;
					rebindList();
				}
			}
		});
		
	}
	
	private void queryReceivings(Date start, Date end){
		
		XSoap soap = new XSoap();
		MessageFactory.showProgress(R.string.progress_query);
		soap.queryReceivings(start, end, new XSoap.XSoapFeedRaw() {
			
			@Override
			public void Succeeded(SoapObject result) {
				// Earlier results are cleared before adding, so a null reply leaves the list empty
				// rather than showing the previous range.
				DataChangeNotifier.receivingNotifier().clear();
				
				if(result != null){
					for(int i = 0 ; i < result.getPropertyCount() ; i++){
						// Each property of the reply is one transfer record, wrapped into a
						// StockTransfer in reply order.
						DataChangeNotifier.receivingNotifier().add(new StockTransfer((SoapObject)result.getProperty(i)));					
					}
				}
				
				rebindList();
			}
		});
	}
	
	private void rebindList(){
		
		// This method is called from SOAP callbacks, so hiding progress and notifying the adapter
		// are posted through ActivityBroker to the UI thread, where view updates must run.
		ActivityBroker.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MessageFactory.hideProgress();
				receivingsAdapter.notifyDataSetChanged();
			}
		});
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		FragmentActivity root = this.getActivity();

		// data is only created when an activity is attached; bindItems and confirmReceiving
		// dereference it.
		if (root != null) {
			data = new ArrayList<SparseArray<String>>();
		}
	}

	/**
	 * Rebuilds data from a transfer's items and installs a new adapter; healthy starts at the
	 * item's Healthy count and scrap at 0, so an item with Healthy 5 becomes a row holding "5" and
	 * "0".
	 */
	private void bindItems(StockTransferItem[] items){
		data.clear();
		
		for(int i = 0;i < items.length ; i++){
			SparseArray<String> row = new SparseArray<String>();

			row.put(R.id.barcode, items[i].BarcodeNumber);
			row.put(R.id.inventory_item, items[i].Name);
			row.put(R.id.healthy_quantity, Integer.toString(items[i].Healthy));
			row.put(R.id.scrap_quantity, Integer.toString(0));

			data.add(row);
		}

		this.adapter = new ReceivingItemAdapter(getActivity(), data);
		this.itemsList.setAdapter(this.adapter);
	}

}
