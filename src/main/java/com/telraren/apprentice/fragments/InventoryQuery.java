/*
 * Lets the user pick a warehouse and enter a barcode, then asks the server for that item's
 * inventory and shows the reply. Warehouses come from the parameter XML file as pairs read from
 * its Name and ID entries. The spinner shows each pair's first element, and the query sends the
 * second.
 */
package com.telraren.apprentice.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.Spinner;
import com.telraren.core.XMLHelper;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.List;

public class InventoryQuery extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.frg_inv_query, container, false);
		prepare(layout);
		return layout;
	}

	protected void prepare(View v) {
		final Spinner warehouseSpinner = (Spinner) v
				.findViewById(R.id.warehouse_spinner);
		final EditText barcodeEditText = (EditText) v.findViewById(R.id.barcode);
		
		// The spinner displays each pair's first value, and the query sends its second value as
		// the warehouse key.
		final List<Pair<String, String>> list = XMLHelper.readXML(ParameterManager.getFileName(ParameterManager.PWarehouses), "Name", "ID");
		
		// Items are plain Pair objects, so this listener tells the spinner which text to show for
		// each one.
		warehouseSpinner.setOnRenderListener(new Spinner.OnRenderListener() {			
			@Override
			public String onRender(Object item) {
				@SuppressWarnings("unchecked")
				Pair<String,String> warehouse = (Pair<String,String>) item;
				return warehouse.first;
			}
		});		
		
		warehouseSpinner.setList(list);
		warehouseSpinner.setPrompt(getResources().getString(R.string.warehouse));
		
		((Button) v.findViewById(R.id.action_query))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						@SuppressWarnings("unchecked")
						Pair<String,String> selected = (Pair<String,String>) warehouseSpinner.getSelected();
						// Without a chosen warehouse a mandatory-field message appears and no
						// request is sent.
						if (selected == null) {
							MessageFactory.showMandatory(R.string.warehouse);
							return;
						}
						// The barcode is sent as typed, untrimmed and possibly empty.
						final String barcode = barcodeEditText.getText()
								.toString();
						MessageFactory.showProgress(R.string.progress_query);
						XSoap xSoap = new XSoap();
						xSoap.queryInventory(selected.second, barcode,
								new XSoap.XSoapFeed() {
									@Override
									public void Succeeded(
											WebMethodResult result) {
										// Whatever the server returns is shown through
										// MessageFactory.
										MessageFactory.show(result);
									}
								});
					}
				});
	}
}
