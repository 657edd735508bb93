/*
 * Shows invoice lines through ListRowAdapterBase, naming their row layout and the description,
 * quantity and line total views.
 */
package com.telraren.adapters;

import android.app.Activity;
import android.util.SparseArray;

import com.telraren.apprentice.R;

import java.util.ArrayList;

public class InvoiceLineAdapter extends ListRowAdapterBase {
	/**
	 * Each id is also the key of that view's string in the row's SparseArray.
	 */
	private static final int[] compIdentities = new int[] {
		R.id.description, R.id.quantity, R.id.line_total
	};
	
    public InvoiceLineAdapter(Activity activity, ArrayList<SparseArray<String>> data) {
    	super(activity, data);
    }

	@Override
	public int[] getDataComponentIds() {
		return compIdentities;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_row_of_invoice_line;
	}
}
