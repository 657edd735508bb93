/*
 * Shows contract rows by naming their layout and the name, code and price views that
 * ListRowAdapterBase fills.
 */
package com.telraren.adapters;

import android.app.Activity;
import android.util.SparseArray;

import com.telraren.apprentice.R;

import java.util.ArrayList;

public class ContractAdapter extends ListRowAdapterBase {
	/**
	 * Ids double as keys into each row's SparseArray of strings.
	 */
	private static final int[] compIdentities = new int[] {
		R.id.name, R.id.code, R.id.price 
	};	
    
    public ContractAdapter(Activity activity, ArrayList<SparseArray<String>> data) {
    	super(activity, data);
    }

	@Override
	public int[] getDataComponentIds() {
		return compIdentities;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_row_of_contract;
	}
}
