package com.telraren.adapters;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telraren.apprentice.R;
import com.telraren.core.HorizontalNumberPicker;

import java.util.ArrayList;

/*
 * An adapter managing line item structure of the lists of
 * inventory transfers. An item consists of a barcode, a 
 * name of inventory item and a quantity as well as control 
 * elements allowing user to change that quantity.
 */
public class TransferItemAdapter extends ListRowAdapterBase 
implements View.OnLongClickListener {
	private static final int[] compIdentities = new int[] {
		R.id.barcode, R.id.inventory_item, R.id.quantity
	};

	public TransferItemAdapter(Activity activity, ArrayList<SparseArray<String>> data) {
    	super(activity, data);
    }

	@Override
	public int[] getDataComponentIds() {
		return compIdentities;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class has already filled the texts and set the picker's tag to this position.
		View row = super.getView(position, convertView, parent);
        View barcodeColumn = row.findViewById(R.id.barcode);
        View itemColumn = row.findViewById(R.id.inventory_item);
		HorizontalNumberPicker quantityControl = 
			(HorizontalNumberPicker) row.findViewById(R.id.quantity);
		// These tags carry the row position that onLongClick passes on to the list's listener.
		barcodeColumn.setTag(position);
		itemColumn.setTag(position);
		
		/*
		 * When quantity is changed in the quantity element
		 * a tag, which is row position, is retrieved, 
		 * row data are obtained using that position and new quantity
		 * is assigned to that row structure
		 */
		quantityControl.setNumberWatcher(new HorizontalNumberPicker.NumberWatcher() {
			@Override
			public void onChange(HorizontalNumberPicker picker, int number) {
				// The quantity is written back into the adapter's own row data, so a later rebind
				// shows the changed number.
				int position = (Integer)picker.getTag();
				SparseArray<String> data = getDataItem(position);
				data.put(R.id.quantity, Integer.toString(number));
			}
		});
		
		// Long-presses on these columns go through this adapter and are forwarded to the list's
		// item listener.
		barcodeColumn.setOnLongClickListener(this);
		itemColumn.setOnLongClickListener(this);
		return row;
	}
	
    /*
     * Implementation that allows a long-press on a list item
     * to be processed. 
     */        
	@Override
	public boolean onLongClick(View v) {
		int resId = v.getId();
		if (resId == R.id.quantity) {
			// Long-presses on the quantity control are swallowed
			return true;		// Consume the event
		}
		// Only views tagged with an Integer position in getView may reach this cast.
		int position = (Integer) v.getTag();
		
    	/* 
    	 * Retrieve the list that holds the row view,
    	 * which works as an AdapterView, 
    	 * can be found as the grandparent
    	 * of the original view that was clicked.
    	 */ 
    	AdapterView listView = (AdapterView)v.getParent().getParent();
    	// The list must have an OnItemLongClickListener set. The pressed column, not the row, is
    	// passed as the view.
    	AdapterView.OnItemLongClickListener listener = listView.getOnItemLongClickListener();
    	listener.onItemLongClick(listView, v, position, this.getItemId(position));
    	return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_row_of_inv_transfer;
	}
}
