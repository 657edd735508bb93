/*
 * Shows service rows in the sortie layout, with title, detail, time and technician views filled by
 * ListRowAdapterBase.
 */
package com.telraren.adapters;

import android.app.Activity;
import android.util.SparseArray;

import androidx.media.R;

import java.util.ArrayList;

public class ServicesAdapter extends ListRowAdapterBase {
	
	/**
	 * title and time come from androidx.media's R, the others from the app's R; row keys must use
	 * those same ids.
	 */
	private static final int[] compIdentities = new int[] {
		R.id.title, com.telraren.apprentice.R.id.detail, R.id.time, com.telraren.apprentice.R.id.technician
	};
	
	public ServicesAdapter(Activity activity, ArrayList<SparseArray<String>> data) {
		super(activity, data);
	}

	@Override
	public int[] getDataComponentIds() {
		return compIdentities;
	}

	@Override
	public int getLayoutId() {
		return com.telraren.apprentice.R.layout.list_row_of_sortie;
	}

}
