/*
 * Lists string pairs in a two-line row and filters them as the user types. The full list is kept
 * as a shallow copy in itemsAll. The filter builds matches from that copy on a worker thread. The
 * UI thread then replaces the adapter's contents with them, and getView reads them through items,
 * the same list passed to the superclass.
 */
package com.telraren.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

public class FilterableAdapter extends ArrayAdapter<Pair<String, String>> {

    /**
     * items is the caller's list itself, so clear() and add() on the adapter also change it;
     * itemsAll is fixed at construction.
     */
    private ArrayList<Pair<String, String>>
            items, 			// MAIN list
            itemsAll,		// COPY list
            suggestions;	// list used for filtering
    private int viewResourceId;

    public FilterableAdapter(Context context, int textViewResourceId, ArrayList<Pair<String, String>> objects) {
        super(context, textViewResourceId, objects);

        this.items = objects;
        this.itemsAll = (ArrayList<Pair<String, String>>)objects.clone();
        this.suggestions = new ArrayList<Pair<String, String>>();

        this.viewResourceId = textViewResourceId;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater vi=(LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; text1 and text2 are filled only when the layout has them.
            view = vi.inflate(viewResourceId, null);
        }

        Pair pr = items.get(position);
        if (pr != null) {
	        TextView text1 = (TextView)view.findViewById(android.R.id.text1);
	        TextView text2 = (TextView)view.findViewById(android.R.id.text2);
	        if (text1 != null) {
	        	text1.setText((String)pr.first);
	        }
	        if (text2 != null) {
	        	text2.setText((String)pr.second);
	        }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Returned by getFilter, so typed input goes through this matching instead of ArrayAdapter's
     * default.
     */
    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Pair<String, String>)resultValue).first;
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if(constraint != null) {
                suggestions = new ArrayList<Pair<String, String>>();
                for (Pair<String, String> owner : itemsAll) {
                    // Case-insensitive: matches when first starts with the input or second
                    // contains it anywhere; with input "ab", both ("Abc","x") and ("x","cab")
                    // match.
                    if(owner.first.toLowerCase().startsWith(constraint.toString().toLowerCase()) || owner.second.toLowerCase().contains(constraint.toString().toLowerCase())){
                        suggestions.add(owner);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint yields zero results, which publishResults ignores.
                return new FilterResults();
            }
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Pair<String, String>> filteredList = (ArrayList<Pair<String, String>>) results.values;
            // With no matches the previous contents stay shown instead of an empty list.
            if(results != null && results.count > 0) {
                clear();
                for (Pair<String, String> c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };
}
