/*
 * Supplies the common list row layout and the five view ids that ListRowAdapterBase fills from
 * each row's SparseArray.
 */
package com.telraren.adapters;

import android.app.Activity;
import android.util.SparseArray;

import com.telraren.apprentice.R;

import java.util.ArrayList;

public class CommonAdapter extends ListRowAdapterBase {

	/**
	 * Each id doubles as the SparseArray key that holds that view's string.
	 */
	private static final int[] compIdentities = new int[] {
		R.id.top_left, R.id.bottom_left, R.id.top_right, R.id.bottom_right, R.id.thumbnail
	};	
    
    public CommonAdapter(Activity activity, ArrayList<SparseArray<String>> data) {
    	super(activity, data);
    }

	@Override
	public int[] getDataComponentIds() {
		return compIdentities;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_row_common;
	}    
}
