/*
 * Builds an outgoing stock transfer: the user enters barcodes into a list, picks a destination
 * warehouse and a waybill number, then sends the whole list in one SOAP call. Each added barcode
 * is checked against the service first, and only a known item gets a row. data holds the displayed
 * rows and barcodes holds the entered text, kept as parallel lists so index i in one matches index
 * i in the other; add and remove touch both. prepare sets up the warehouse spinner and shipment
 * button when the view is created, and onActivityCreated creates the lists and wires adding and
 * removal.
 */
package com.telraren.apprentice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telraren.adapters.TransferItemAdapter;
import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.HorizontalNumberPicker;
import com.telraren.core.Spinner;
import com.telraren.core.XMLHelper;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.remote.stubs.StockItem;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.List;

public class InventoryTransfer extends Fragment {

	private TransferItemAdapter adapter;
	
	private ListView itemsList;
	
	/**
	 * Display rows keyed by view IDs (barcode, item name, quantity), with quantities stored as
	 * text.
	 */
	private ArrayList<SparseArray<String>> data;
	
	/**
	 * Barcodes as entered, in the same order as data; these, not the item codes in the rows, are
	 * what the shipment sends.
	 */
	private ArrayList<String> barcodes;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(container == null){
			return null;
		}
		
		
		final LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.frg_inv_transfer, container, false);
		
		this.prepare(rootView);
		
		return rootView;
	}

	
	protected void prepare(View root){
		
		this.itemsList = (ListView)root.findViewById(R.id.transfer_item_list);
		
		Button shipmentButton = (Button)root.findViewById(R.id.action_shipment);
		final EditText waybillNumberText = (EditText)root.findViewById(R.id.waybillCode);
		final Spinner warehouseSpinner = (Spinner)root.findViewById(R.id.warehouse_spinner);
		
		// Warehouses are read from the parameter XML as pairs whose first value is shown and whose
		// second is sent as the destination ID.
		List<Pair<String, String>> warehouses = XMLHelper.readXML(ParameterManager.getFileName(ParameterManager.PWarehouses), "Name", "ID");
		
		if(warehouses.size() > 0){
			// The first entry read from the file is dropped before the list is shown; the size
			// check keeps an empty list from throwing.
			warehouses.remove(0);
		}
		
		warehouseSpinner.setOnRenderListener(new Spinner.OnRenderListener() {
			
			@Override
			public String onRender(Object origin) {
				@SuppressWarnings("unchecked")
				Pair<String, String> item = (Pair<String, String>)origin;
				return item.first;
			}
		});
		
		warehouseSpinner.setList(warehouses);
		warehouseSpinner.setPrompt(this.getResources().getString(R.string.warehouse));
		
		shipmentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String waybillNumber = waybillNumberText.getText().toString();
				
				@SuppressWarnings("unchecked")
				Pair<String, String> destination = (Pair<String, String>)warehouseSpinner.getSelected();
				// The ID half of the selected pair identifies the destination warehouse.
				String destinationWarehouseId = destination.second;
				
				String[] barcodes = new String[data.size()];
				int[] quantities = new int[data.size()];
				
				int i = 0;
				for (SparseArray<String> item : data) {
					// Example: entering "A1" then "B2" yields barcodes ["A1", "B2"] with
					// quantities taken from rows 0 and 1.
					barcodes[i] = InventoryTransfer.this.barcodes.get(i);
					// parseInt reads the row's quantity string, which addItem sets to "1"; a
					// non-numeric value throws.
					quantities[i] = Integer.parseInt(item.get(R.id.quantity));
					i++;
				}
				
				XSoap soap = new XSoap();
				MessageFactory.showProgress(R.string.progress_processing);
				soap.createTransfer(waybillNumber, destinationWarehouseId, barcodes, quantities, new XSoap.XSoapFeed() {
					
					@Override
					public void Succeeded(WebMethodResult result) {
						MessageFactory.show(result);
					}
				});
			}
		});
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		final Activity root = this.getActivity();

		if (root != null) {
			data = new ArrayList<SparseArray<String>>();
			barcodes = new ArrayList<String>();
			
			// The add button is looked up through the fragment's view, while the barcode field is
			// found through the activity.
			Button addItemButton = (Button) getView().findViewById(R.id.action_add);
			final EditText barcodeText = (EditText) root.findViewById(R.id.barcode2add);
			addItemButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String barcode = barcodeText.getText().toString();

					/* no support for quantity ! */
					addItem(barcode, 1);
					
					// The field is cleared as soon as the request is sent, before the stock check
					// replies.
					barcodeText.setText("");
				}
			});

			bindItems();
		}
	}
	
	private void updateDataFormUI(){
		// Copies each currently shown row's picker value into the cached row at the same child
		// index.
		int max = this.itemsList.getChildCount();
		
		for(int i = 0 ; i < max ; i++){
			View row = this.itemsList.getChildAt(i);
			HorizontalNumberPicker number = (HorizontalNumberPicker)row.findViewById(R.id.quantity);
			
			SparseArray<String> cached = this.data.get(i);
			
			cached.put(R.id.quantity, Integer.toString(number.getNumber()));
		}
	}

	private void addItem(final String barcode, final int quantity){
		// Duplicates are rejected by exact barcode text before any network call.
		if(this.isItemInList(barcode)){
			MessageFactory.showToast(R.string.already_in_list, 2000);
			return;
		}
		
		XSoap soap = new XSoap();
		MessageFactory.showProgress(R.string.progress_processing);
		soap.checkStockItem(barcode, new XSoap.XSoapFeed() {
			
			@Override
			public void Succeeded(WebMethodResult result) {
				if(!result.HasErrors){
					// Progress is hidden here only on success; with errors the result is passed to
					// MessageFactory.show instead.
					MessageFactory.hideProgress();
					StockItem item = (StockItem)result.ReturnValue;
					
					SparseArray<String> row = new SparseArray<String>();
	
					row.put(R.id.barcode, item.Code);
					row.put(R.id.inventory_item, item.Name);
					row.put(R.id.quantity, Integer.toString(quantity));
					
					// Row and barcode are appended together, keeping the parallel lists aligned.
					data.add(row);
					barcodes.add(barcode);
					
					// The refresh runs inside the SOAP callback, so it is posted to the UI thread.
					ActivityBroker.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapter.notifyDataSetChanged();					
						}
					});
				}
				else{
					MessageFactory.show(result);
				}
				
			}
		});
	}
	
	private boolean isItemInList(String barcode){
		// An empty list returns false without searching.
		if(barcodes.size() > 0){
			return barcodes.contains(barcode);
		}
		return false;
	}
	
	/**
	 * Empties both lists and then drops the data reference.
	 */
	public void clear(){
		this.barcodes.clear();
		this.data.clear();
		this.data = null;
	}
	
	private void bindItems(){
		this.adapter = new TransferItemAdapter(getActivity(), data);
		this.itemsList.setAdapter(this.adapter);
		// A long press asks for confirmation, then removes the same position from both lists;
		// returning true marks the long press as consumed.
		this.itemsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    public boolean onItemLongClick(final AdapterView<?> av, View view, final int pos, long id) {

		    	final Context ctx = view.getContext();
		    	final Resources res = ctx.getResources();

		    	new AlertDialog.Builder(ctx)
		    	.setTitle(res.getText(R.string.action_remove))
		    	.setMessage(res.getText(R.string.confirm_remove))
		    	.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
		    	{
		    	    public void onClick(DialogInterface dialog, int whichButton) 
		    	    {
		    	        data.remove(pos);
		    	        barcodes.remove(pos);
		    	        adapter.notifyDataSetChanged();
		    	        Toast.makeText(ctx, res.getText(R.string.info_removed), Toast.LENGTH_SHORT).show();
		    	    }})
		    	 .setNegativeButton(android.R.string.no, null).show();  
		        return true;
		    }
		});
	}

}
