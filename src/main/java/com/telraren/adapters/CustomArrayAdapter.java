package com.telraren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telraren.core.ViewPopulator;

import java.util.List;

/**
 * Array adapter whose rows are inflated from rowResource and filled by a ViewPopulator.
 */
public class CustomArrayAdapter<T> extends ArrayAdapter<T>
{
    private final int rowResource;

    private final ViewPopulator<T> populator;

    public CustomArrayAdapter(Context context, int resource, int rowResource, ViewPopulator<T> populator,
                              List<T> items)
    {
        super(context, resource, items);
        this.rowResource = rowResource;
        this.populator = populator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        // the parent's context carries the theme of the list (the adapter may get the application context)
        if (row == null)
            row = LayoutInflater.from(parent.getContext()).inflate(rowResource, parent, false);

        populator.populateView(position, row, parent, getItem(position));
        return row;
    }
}
