/*
 * Shows the lines of the last invoice held in SharedData with their subtotal, tax and grand total,
 * and passes the confirm button press to the hosting activity. That activity must implement
 * OnInvoiceConfirmListener, which onAttach checks by casting.
 */
package com.telraren.apprentice.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telraren.adapters.InvoiceLineAdapter;
import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.OnInvoiceConfirmListener;
import com.telraren.core.Settings;
import com.telraren.core.Utility;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.Invoice;
import com.telraren.remote.stubs.InvoiceLine;

import java.util.ArrayList;

public class InvoiceDetail extends Fragment {
	
	private OnInvoiceConfirmListener onInvoiceConfirmedListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(container == null){
			return null;
		}
		
		final LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.frg_invoice_detail, container, false);
		
		this.prepare(rootView);
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	  	try {
	  		// A host that does not implement the interface fails at attach time with a
	  		// ClassCastException naming the activity.
	  		onInvoiceConfirmedListener = (OnInvoiceConfirmListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnInvoiceConfirmedListener");
	    }
	}

	private void prepare(View root){
		ListView linesList = (ListView)root.findViewById(R.id.invoice_lines_list);
		
		Invoice invoice = SharedData.getCurrent().getLastInvoice();
		
		// Without a stored invoice the list, totals and confirm button are left unbound.
		if(invoice == null){
			return;
		}
		
		double subTotal = 0.0;
				
		ArrayList<SparseArray<String>> data = new ArrayList<SparseArray<String>>();
		
		SparseArray<String> row = null;
		
		for (InvoiceLine line : invoice.Lines) {
			row = new SparseArray<String>();

			row.put(R.id.description, line.Description);
			// Quantity text is the localized label, " : " and the number, e.g. label plus " : 3".
			row.put(R.id.quantity, this.getResources().getString(R.string.quantity)+ " : " + Integer.toString(line.Quantity));
			row.put(R.id.line_total, Settings.MONEY_PATTERN.format(line.LineTotal));
			
			// subTotal sums the raw line totals, not the formatted strings.
			subTotal += line.LineTotal;

			data.add(row);
		}
		
		InvoiceLineAdapter adapter = new InvoiceLineAdapter(getActivity(), data);
		// The tax shown is invoice Total minus the line sum: lines of 40.00 and 60.00 with a Total
		// of 118.00 show 100.00, 18.00 and 118.00.
		linesList.setAdapter(adapter);
		
		((TextView)root.findViewById(R.id.sub_total)).setText(Utility.toLocalCurrencyString(subTotal));		
		((TextView)root.findViewById(R.id.vat)).setText(Utility.toLocalCurrencyString(invoice.Total - subTotal));
		((TextView)root.findViewById(R.id.grand_total)).setText(Utility.toLocalCurrencyString(invoice.Total));		
		
		((Button)root.findViewById(R.id.action_confirm)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The press is only forwarded; what follows is decided by the activity.
				if(onInvoiceConfirmedListener != null){
					onInvoiceConfirmedListener.onConfirming();
				}
			}
		});
	}
}
