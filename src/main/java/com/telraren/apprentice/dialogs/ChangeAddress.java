/*
 * Lets the user edit an appliance's structural address through a chain of place spinners and text
 * fields, then sends it to the remote service. setAddress must supply the appliance ID, the
 * current address and the TextView to update before the dialog is built, because populate reads
 * the address at once. The district spinner and one spinner per deeper place start from the
 * current address. Each dynamic spinner loads its choices asynchronously through bindData, and
 * choosing a place replaces the spinners below it with one listing that place's children. The
 * positive button reads the last spinner as the road, together with the edited fields, and updates
 * the shown address on success.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Spinner;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.Appliance;
import com.telraren.remote.stubs.ApplianceAddress;
import com.telraren.remote.stubs.Place;
import com.telraren.remote.stubs.PlaceKind;
import com.telraren.remote.stubs.StructuralAddress;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class ChangeAddress extends DialogFragment implements DialogInterface.OnClickListener
{
	private View addressView = null;
	private View view = null;
	private String applianceId = null;
	private StructuralAddress currentAddress = null;
	
	private Spinner distictSpinner = null;
	private TableLayout dynTable = null;
	/**
	 * Kept in the same order as the rows of dynTable, so a row index also indexes its spinner; the
	 * last entry is read as the road.
	 */
	private List<Spinner> dynSpinners = new ArrayList<Spinner>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// re-created by the system (rotation, process restore): the address is gone, so it closes
		DialogFragmentBase.closeIfRecreated(this, currentAddress);
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	// Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        this.view = inflater.inflate(R.layout.dialog_change_address, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
    	
        builder.setView(view)
        	.setMessage(R.string.update)
        	.setPositiveButton(R.string.update, this)
        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });
        
        // Relies on setAddress having been called first.
        populate(this.view);
        
        return builder.create();
    }




	private void ensureSpinners(View view)
	{
		distictSpinner = (Spinner) view.findViewById(R.id.district_spinner);
	}
	
	public void setAddress(String applianceId, StructuralAddress address, TextView addressView)
	{
		this.applianceId = applianceId;
		this.currentAddress = address;
		this.addressView = addressView;
	}
	
	private void populate(final View view)
	{
		ensureSpinners(view);
		dynTable = (TableLayout) view.findViewById(R.id.dyn_table);
				
		((TextView)view.findViewById(R.id.city)).setText(this.currentAddress.getCity().Name);
		
		// A level of 0 or below leaves the field empty rather than showing 0.
		if (this.currentAddress.Level > 0)
			((EditText)view.findViewById(R.id.level_text)).setText(Integer.toString(this.currentAddress.Level));

		((EditText)view.findViewById(R.id.aptname_text)).setText(currentAddress.UnitName);
		((EditText)view.findViewById(R.id.aptnum_text)).setText(currentAddress.BuildingNumber);
		((EditText)view.findViewById(R.id.flatnum_text)).setText(currentAddress.FlatNumber);
		
        List<Place> places = currentAddress.getHierarcycalPlaces();
        
        // The district spinner starts with only the current district; spinnerOnClick loads its
        // siblings on the first click.
        Place[] items = new Place[1];
		items[0] = this.currentAddress.getDistrict(); 
        populateSpinner(getActivity(), distictSpinner, items, true, 0);
        
        //0 ve 1. (ulke ve sehir) olmadan diger tumleri tanimla
        for (int i=2; i<places.size(); i++)
        	addSpinner(places.get(i).Parent, places.get(i).ID);
		
        // A new district discards every dynamic spinner and starts a fresh chain with its
        // children, with nothing preselected.
        distictSpinner.setOnChangedListener(new Spinner.OnChangedListener()
        {
			@Override
			public void onChange(Object selected)
			{
				Place item = (Place) selected;
				dynTable.removeAllViews();
				dynSpinners.clear();
				addSpinner(item, "");
			}
        	
        });
	}
    
    /**
     * Gives the spinner its items and selects dataIndex. With show set, it attaches
     * spinnerOnClick, which is how the district spinner loads its siblings; false removes any
     * click listener, so that reload happens only once.
     */
    private void populateSpinner(Context context, Spinner spinner, Place[] items, boolean show, int dataIndex)
    {
        ArrayAdapter<Place> adapter = new ArrayAdapter<Place>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setList(Arrays.asList(items));
        spinner.setSelection(dataIndex);
        if (show)
        	spinner.setOnClickListener(spinnerOnClick);
        else
        	spinner.setOnClickListener(null);
    }

    /**
     * Appends a row with a label and a spinner listing the children of parent, preselecting the
     * child whose ID equals parentChoice; an empty parentChoice matches none.
     */
    private void addSpinner(Place parent, String parentChoice)
    {
		int currentIndex;
		//filter addresses by choice and add children/leave
		
		TableRow row = new TableRow(getActivity());
		LayoutParams rowLayout = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(rowLayout);
		row.setPadding(0, 0, 0, 0);
		
		Spinner viewSpinner = new Spinner(getActivity());
		// Weights of 2 and 1 give the spinner two thirds of the row and the label one third.
		TableRow.LayoutParams lp = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f);
		viewSpinner.setLayoutParams(lp);

		TextView unitDescCtrl = new TextView(getActivity());
		lp = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		lp.setMargins(4, 0, 4, 0); 
		unitDescCtrl.setLayoutParams(lp);
		bindData(viewSpinner, unitDescCtrl, parent.ID, parentChoice);
		
		row.addView(unitDescCtrl);
		row.addView(viewSpinner);
		
		dynSpinners.add(viewSpinner);
		
		dynTable.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Equals this row's position plus one, e.g. 3 for the third row. On change, rows from
		// index 3 on are dropped and rows 0 to 2 are kept.
		currentIndex = dynTable.getChildCount();
		viewSpinner.setOnChangedListener(new Spinner.OnChangedListener()
        {
			@Override
			public void onChange(Object selected)
			{
				Place item = (Place)selected;
				
				// A road is the last level, so choosing one adds no further spinner.
				if (item.Kind == PlaceKind.Road)
					return;
				
				int count = dynTable.getChildCount();
				
				while (count > currentIndex)
				{
					count--;
					dynTable.removeViewAt(count);
					// Removed by the same index as the row, which keeps dynSpinners aligned with
					// dynTable.
					dynSpinners.remove(count);
				}
				
				addSpinner(item, "");
			}
        	
        });
    }
    
	/**
	 * Asks the service for the places under parentId and fills the spinner when the reply arrives.
	 * dataBinding is a one-element holder that carries the chosen index into the UI-thread
	 * runnable.
	 */
	private void bindData(final Spinner spinner, final TextView unitDescCtrl, final String parentId, final String parentChoice)
    {
    	final ArrayList<Integer> dataBinding = new ArrayList<Integer>();
    	final ArrayList<Place> arr = new ArrayList<Place>();

    	
		XSoap.XSoapFeedRaw xObj = new XSoap.XSoapFeedRaw(){

			@Override
			public void Succeeded(SoapObject result)
			{
				// Stays -1 when the result is null or no place matches parentChoice; with
				// duplicate IDs, the last match wins.
				int index = -1;
				
				if (result != null)
				{
					for (int i=0; i<result.getPropertyCount(); i++)
					{
						Place prop = new Place((SoapObject)result.getProperty(i));
						arr.add(prop);
						if (prop.ID.equals(parentChoice))
							index = i;
					}
				}
					
				dataBinding.add(Integer.valueOf(index));

				// fill the spinner on the UI thread once the service call has delivered the places
				ActivityBroker.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The dialog may have been closed before the reply arrived, and getString
						// and getActivity need an attached fragment.
						if (!isAdded())
							return;

						Place[] items = arr.toArray(new Place[arr.size()]);

						String unitDesc = "";

						// Collects distinct kinds in first-seen order, e.g. [Neighbourhood, Road]
						// builds "<village text> / <road text> / ", which is trimmed below by its
						// last three characters. Village and Neighbourhood map to the same text;
						// other kinds add nothing.
						List<PlaceKind> kinds = new ArrayList<PlaceKind>();

						for (Place p : items)
							if (!kinds.contains(p.Kind))
								kinds.add(p.Kind);

						for (PlaceKind kind : kinds)
							switch (kind)
							{
							case Village:
							case Neighbourhood:
								unitDesc += getString(R.string.addr_unit_village) + " / ";
								break;
							case Road:
								unitDesc += getString(R.string.addr_unit_road) + " / ";
								break;
							}

						// show is false, so re-binding removes spinnerOnClick from this spinner.
						populateSpinner(getActivity(), spinner, items, false, dataBinding.get(0));

						// Null when called from spinnerOnClick, which refreshes only the list.
						if (unitDescCtrl != null)
							unitDescCtrl.setText((unitDesc.length() > 0) ? unitDesc.substring(0, unitDesc.length() - 3) : unitDesc);
					}
				});
			}};
			
			HashMap<String, String> lbl = new HashMap<String, String>();
			lbl.put("label", "");
		new XSoap().getPlacesUnder(parentId, xObj);
    }
    	
    public ApplianceAddress getAddress()
    {
    	ApplianceAddress appAddr = new ApplianceAddress();
    	return appAddr;
    }
	
	private Spinner.OnClickListener spinnerOnClick = new Spinner.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final Spinner spinner = (Spinner)v;
			// Position 0 holds the only item the district spinner starts with, the current
			// district. Its parent's children are loaded with that district preselected.
			final Place item = (Place)spinner.getItemAtPosition(0);
			
			bindData(spinner, null, item.Parent.ID, item.ID);
		};
	};
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The last dynamic spinner is taken as the road, so the list must hold at least one
		// spinner here.
		Spinner roadSpinner = dynSpinners.get(dynSpinners.size() - 1);
		
		StructuralAddress addr = new StructuralAddress();
    	addr.Road = (Place)roadSpinner.getSelected();
    	
    	EditText levelTxt = (EditText)view.findViewById(R.id.level_text);
        EditText aptNameTxt = (EditText)view.findViewById(R.id.aptname_text);
        EditText aptNoTxt = (EditText)view.findViewById(R.id.aptnum_text);
        EditText doorTxt = (EditText)view.findViewById(R.id.flatnum_text);

        // Empty level or flat fields leave those address fields at their defaults.
        if (levelTxt.getText().length() > 0)
        	addr.Level = Integer.valueOf(levelTxt.getText().toString());
        addr.UnitName = aptNameTxt.getText().toString();
        addr.BuildingNumber = aptNoTxt.getText().toString();
        if (doorTxt.getText().length() > 0)
        	addr.FlatNumber = doorTxt.getText().toString();

        MessageFactory.showProgress(R.string.progress_processing);
        
		XSoap.XSoapFeed xObj = new XSoap.XSoapFeed()
		{
			@Override
			public void Succeeded(final WebMethodResult result)
			{
				ActivityBroker.runOnUiThread(new Runnable()
				{
				    @Override
				    public void run() {
						// On success, the caller's TextView shows the address returned by the
						// service; the result message is shown either way.
						if (!result.HasErrors)
						{
							Appliance appliance = (Appliance)result.ReturnValue;
							((TextView)addressView).setText(appliance.Address);
						}
						MessageFactory.show(result);
				    }
				});
				
				
				System.out.println(result.HasErrors);
			}
		};
        
        new XSoap().updateStructuralAddress(applianceId, addr, xObj);
	}

}
