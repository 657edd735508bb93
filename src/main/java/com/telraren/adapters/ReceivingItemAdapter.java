/*
 * Shows received items through ListRowAdapterBase: barcode, item, and healthy and scrap
 * quantities, in the receiving row layout.
 */
package com.telraren.adapters;

import android.app.Activity;
import android.util.SparseArray;

import com.telraren.apprentice.R;

import java.util.ArrayList;

public class ReceivingItemAdapter extends ListRowAdapterBase {
	/**
	 * If any of these views is a HorizontalNumberPicker, its value must parse as an integer.
	 */
	private static final int[] compIdentities = new int[] {
		R.id.barcode, R.id.inventory_item, R.id.healthy_quantity, R.id.scrap_quantity
	};
	
    public ReceivingItemAdapter(Activity activity, ArrayList<SparseArray<String>> data) {
    	super(activity, data);
    }
        
	@Override
	public int[] getDataComponentIds() {
		return compIdentities;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_row_of_receiving;
	}
}
