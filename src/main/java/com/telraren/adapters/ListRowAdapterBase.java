/*
 * Base for list adapters whose rows are SparseArrays of strings keyed by view id. Subclasses give
 * a layout and the ids to fill. getView inflates or reuses a row and copies each keyed string into
 * its view. It then calls the optional per-view listener for every id, and the optional row
 * listener once the row is done.
 */
package com.telraren.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telraren.core.HorizontalNumberPicker;

import java.util.ArrayList;

public abstract class ListRowAdapterBase extends BaseAdapter {
	private ArrayList<SparseArray<String>> data;
    private LayoutInflater inflater=null;
    private OnAdapterCreatingListener l;
    private OnRowInitializedListener rowInitialized;
    
    public ListRowAdapterBase(Activity activity, ArrayList<SparseArray<String>> data) {
        this.data = data;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns the position, not the row's data; getDataItem gives the data.
        return pos;
    }
    
    protected SparseArray<String> getDataItem(int index) { 
    	return data.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    abstract public int getLayoutId();
    
    abstract public int[] getDataComponentIds();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is, so each listed view is overwritten below.
        if (convertView == null) vi = inflater.inflate(getLayoutId(), null);
        
        SparseArray<String> theData = data.get(position);
        for (int key : getDataComponentIds()) {
        	String theValue = theData.get(key);
            View theView = vi.findViewById(key);
            if (theView instanceof TextView) {
            	TextView theTextView = (TextView)theView;
            	theTextView.setText(theValue);
            } else if (theView instanceof HorizontalNumberPicker) {
            	HorizontalNumberPicker v = (HorizontalNumberPicker) theView;
            	/*
            	 * The tag of a horizontal number picker is used 
            	 * to identify the row where the number picker resides.
            	 * We first assign the current row position to the tag
            	 * and then read the tag value from the number watcher
            	 * so that correct objects are accessed in underlying list.
            	 */
            	v.setTag(position);
            	// The value must be a decimal integer string, such as "3"; otherwise parseInt
            	// throws NumberFormatException.
            	v.setNumber(Integer.parseInt(theValue));
            }
            if (l != null) {
            	// Called for every listed id, whatever its view type, after any value is set.
            	l.OnCreating(theView, position);
            }
        }
        if (rowInitialized != null) {
        	// Runs after all fields are set, so it sees the fully bound row.
        	rowInitialized.OnInitialized(vi, position);
        }
        return vi;
    }
    
    /**
     * Takes effect on the next getView; rows already shown are not rebound.
     */
    public void setOnAdapterCreatingListener(OnAdapterCreatingListener l) {
    	this.l = l;
    }

    public void setOnRowInitializedListener(OnRowInitializedListener l) {
    	this.rowInitialized = l;
    }
}
