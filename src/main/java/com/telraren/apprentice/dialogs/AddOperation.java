/*
 * Dialog that builds one Operation for a sortie and passes it to SortieManager.addOperation;
 * prepareUpdate can prefill it from an existing operation. populate fills the controls from the
 * active sortie and from parameter files when the dialog is created. onResume then loads the
 * materials for the sortie's product, and whenever the material field loses focus with text in it,
 * it loads the reclamations for that material. The fault-code row is shown only while a closing
 * code outside noReplacementClosingCodes is chosen and a material is entered, and onProcess
 * enforces the same rule. setSortie must be called before the dialog resumes, because onResume
 * reads the sortie's product.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.telraren.adapters.FilterableAdapter;
import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.HorizontalNumberPicker;
import com.telraren.core.Spinner;
import com.telraren.core.TimeControl;
import com.telraren.core.Utility;
import com.telraren.core.XMLHelper;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.NVP;
import com.telraren.remote.stubs.Operation;
import com.telraren.remote.stubs.Operation.ClosingCode;
import com.telraren.remote.stubs.Sortie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.ksoap2.serialization.SoapObject;

public class AddOperation extends DialogFragment
{
	/**
	 * Read from the parameter file on first use, then shared by every instance for the life of the
	 * process.
	 */
	private static List<Pair<String, String>> faultCodes = null;
	/**
	 * Closing codes for which an entered material does not make a fault code required;
	 * checkFaultCodeRequirement and onProcess both test against this list.
	 */
	private static List<String> noReplacementClosingCodes = new ArrayList<String>()
	{
		{
			add(ClosingCode.ThermostatAssemblyOnActivation);
			add(ClosingCode.ThermostatAssembly);
			add(ClosingCode.SparePartKulanz);
			add(ClosingCode.ThermostatSales);
			add(ClosingCode.Activation);
		}
	};
	/**
	 * Filled by the material query in onResume, and null until that answer arrives.
	 */
	List<NVP> materials = null;
	/**
	 * The full reclamation list from the parameter file. It is rebound whenever the material field
	 * is empty, and it is the fallback when the server returns no reclamations.
	 */
	ArrayList<Pair<String, String>> reclamations = null;
	AutoCompleteTextView recl = null;
    private View view = null;
    private DialogInterface.OnDismissListener dismissListener = null;
    /**
     * Set through setStart. populate falls back to the active sortie's start when this is null, so
     * setStart only takes effect if it is called before onCreateDialog.
     */
    private Calendar startTime = null;
    private Sortie sortie = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// re-created by the system (rotation, process restore): the sortie and the listener are gone, so it closes
    	DialogFragmentBase.closeIfRecreated(this, sortie);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
           
        // Inflate and set for the dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_add_operation, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)        			  
               // Add action buttons
               .setMessage(R.string.add_operation)
               .setPositiveButton(R.string.action_add, null)
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                  
                   }
               });
        populate(view);
        // The builder gets no positive listener because one given there would close the dialog on
        // every press, even when validation fails; the real handler is attached in onShow.
        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener()
        {     
          @Override
          public void onShow(DialogInterface dialog)
          {
        	  // Replacing the button's own click listener keeps the dialog open, and onProcess
        	  // closes it only after the operation is accepted.
        	  Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
        	  b.setOnClickListener(new View.OnClickListener()
        	  {			
        		@Override
        		public void onClick(View view)
        		{
        			onProcess(d);			
        		}
        	  });
          }
        });
        return d;
    }
    
    @Override
    public void onResume()
    {
    	final AutoCompleteTextView material = (AutoCompleteTextView)view.findViewById(R.id.inventory_item);
		material.setThreshold(0);
		material.setDropDownHeight(350);
    	
    	// The adapter is attached through ActivityBroker.runOnUiThread rather than directly in the
    	// callback. A null answer only hides the progress indicator and leaves the field without
    	// suggestions.
    	XSoap.XSoapFeedRaw r = new XSoap.XSoapFeedRaw()
		{			
			@Override
			public void Succeeded(SoapObject obj)
			{
				if(obj != null)
				{
					materials = Utility.getAll(obj, NVP.class);
					final ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
					for(int i = 0; i < materials.size(); i++)
					{
						// Each material becomes a (Value, Text) pair, the same order used for
						// reclamations.
						pairs.add(new Pair<String, String>(materials.get(i).Value, materials.get(i).Text));
					}
					ActivityBroker.runOnUiThread(new Runnable()
					{
						public void run()
						{
							FilterableAdapter adapter = new FilterableAdapter(ActivityBroker.getInstance().current(), android.R.layout.simple_list_item_2, pairs);
							material.setAdapter(adapter);
							MessageFactory.hideProgress();
						}
					});
				}
				else
				{
					MessageFactory.hideProgress();
				}
			}
		};
		XSoap soap = new XSoap();
		MessageFactory.showProgress(R.string.progress_processing);
		// sortie here is the one given to setSortie, not the active sortie that populate reads.
		soap.queryRelevantMaterials(sortie.Instance.Product.Code, r);
    
    	material.setOnFocusChangeListener(new View.OnFocusChangeListener()
    	{			
    		@Override
    		public void onFocusChange(View v, boolean hasFocus)
    		{
    			EditText edit = (EditText)v;
    			String text = edit.getText().toString().trim();
    			// An empty field, whether focus is gained or lost, just rebinds the full local
    			// reclamation list and sends no query.
    			if(text.length() == 0)
    			{
    				bindReclamations(reclamations);
    				return;
    			}
    			// if the focus was lost, query valid reclamations:
    			if(hasFocus == false)
    			{
    				boolean foundMaterial = false;

					if(materials != null && materials.size() > 0)
					{
						// try to find the entered material in the materials:
						for(NVP nvp : materials)
						{
							if(nvp.Value.equals(text))
							{
								foundMaterial = true;
								break;
							}
						}
					}

    				// The server's reclamations for the material become the suggestions. When the
    				// answer is null or empty, the full local list is copied in instead, so the
    				// field keeps suggestions.
    				XSoap.XSoapFeedRaw r = new XSoap.XSoapFeedRaw()
    				{			
    					@Override
    					public void Succeeded(SoapObject obj)
    					{
    						final ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
    						if(obj != null)
    						{
    							List<NVP> nvps = Utility.getAll(obj, NVP.class);
    							if(nvps.size() > 0)
    							{    								
    								for(int i = 0; i < nvps.size(); i++)
    								{
    									pairs.add(new Pair<String, String>(nvps.get(i).Value, nvps.get(i).Text));
    								}
    							}
    						}
    						if(pairs.size() == 0)
    						{
    							for(int i = 0; i < reclamations.size(); i++)
    							{
    								pairs.add(new Pair<String, String>(reclamations.get(i).first, reclamations.get(i).second));
    							}
    						}
    						ActivityBroker.runOnUiThread(new Runnable()
    						{									
    							@Override
    							public void run()
    							{
    								bindReclamations(pairs);
    								MessageFactory.hideProgress();
    								// A single result is written straight into the reclamation
    								// field. Several results write a single space, which onProcess
    								// trims to empty, so the user must still pick one before the
    								// reclamation check passes; two results, for example, leave "
    								// " in the field.
    								if(pairs.size() == 1)
    								{
    									recl.setText(pairs.get(0).first);
    								}
    								else if(pairs.size() > 1)
    								{
    									recl.setText(" ");
    								}
    							}
    						});
    					}
    				};
    				XSoap soap = new XSoap();
    				MessageFactory.showProgress(R.string.progress_processing);
    				soap.queryRelevantReclamations(text, r);
    				// Runs right after the query is sent, without waiting for the answer, because
    				// the requirement depends only on the closing code and the material text.
    				checkFaultCodeRequirement();
    			}    			
    		}
    	});
    	
    	
		super.onResume();
    }
    
    void checkFaultCodeRequirement()
    {
		Spinner closingCode = (Spinner)view.findViewById(R.id.closing_code);
		@SuppressWarnings("unchecked")
		Pair<String, String> ccp = (Pair<String, String>)closingCode.getSelected();

		EditText ii = (EditText)view.findViewById(R.id.inventory_item);

		// Example: closing code Activation with a material entered hides the row. Any other
		// closing code with a material shows it. No material, or no closing code, hides it.
		final boolean required = ccp != null
				&& !noReplacementClosingCodes.contains(ccp.second)
				&& ii.getText().toString().trim().length() > 0;

		// Posted to the UI thread, so callers need not be on it.
		ActivityBroker.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.findViewById(R.id.fault_code_row).setVisibility(required ? View.VISIBLE : View.GONE);
			}
		});
	}
    
    public void setOnDismissListener (DialogInterface.OnDismissListener listener)
    {
    	dismissListener = listener;
    }

	private void populate(final View view)
	{
		recl = (AutoCompleteTextView)view.findViewById(R.id.reclamation);
		recl.setThreshold(0);
		recl.setDropDownHeight(350);
		
		TimeControl tc = (TimeControl)view.findViewById(R.id.start_time);		
		// A local that shadows the field: the start time and closing codes come from SharedData's
		// active sortie, while the material query and addOperation use the sortie set through
		// setSortie.
		Sortie sortie = SharedData.getCurrent().getActiveSortie();
		if(startTime == null) tc.setTime(sortie.ActualStartDateTime);
		else tc.setTime(startTime);
		
		List<Pair<String, String>> codes = new ArrayList<Pair<String, String>>();
		for(NVP nvp : sortie.AvailableClosingCodes)
		{
			// Pairs are (Text, Value): the spinner shows the text, and onProcess stores the value
			// as ClosingCode.
			codes.add(new Pair<String, String>(nvp.Text, nvp.Value));
		}
		Utility.populateSpinner(view, R.id.closing_code, R.string.closing_code, codes);
		Spinner closingCodeSpinner = (Spinner)view.findViewById(R.id.closing_code);
		closingCodeSpinner.setOnChangedListener(new Spinner.OnChangedListener() {
			@Override
			public void onChange(Object item) {
				@SuppressWarnings("unchecked")
				Pair<String, String> code = (Pair<String, String>) item;
				// A null item skips the warning, but the fault-code row is still rechecked.
				if (code != null) {
					if (code.second.equals(ClosingCode.ThermostatSales)) {
						MessageFactory.showWarning(
								String.format(AddOperation.this.getString(R.string.thermostad_sales_warning), code.first)
						);
					}
				}
				checkFaultCodeRequirement();
			}
		});
		
		reclamations = XMLHelper.readXML(ParameterManager.getFileName(ParameterManager.PReclamations), "Code", "Name");
		bindReclamations(reclamations);
		
		HorizontalNumberPicker picker = (HorizontalNumberPicker)view.findViewById(R.id.duration_picker);
		// The duration is in minutes, from 1 to 300; onProcess adds it to the start time to get
		// Finished.
		picker.setMaxValue(300);
		picker.setMinValue(1);

		if(faultCodes == null)
		{
			faultCodes = XMLHelper.readXML(ParameterManager.getFileName(ParameterManager.PFaultCodes), "Name", "ID");
		}

		Utility.populateSpinner(view, R.id.fault_code, R.string.fault_code, faultCodes);
	}
	
	/**
	 * A fresh adapter is built on each call. The parameter shadows the field, so callers pass
	 * either the local list or the server's answer.
	 */
	void bindReclamations(ArrayList<Pair<String, String>> reclamations)
	{
		FilterableAdapter adapter = new FilterableAdapter(ActivityBroker.getInstance().current(), android.R.layout.simple_list_item_2, reclamations);
		recl.setAdapter(adapter);

	}

	public void setStart(Calendar start)
	{
		startTime = start;
		
	}
	
	public void setSortie(Sortie sortie)
	{
		this.sortie = sortie;
	}

    public void onProcess(AlertDialog dialog)
	{
    	// Brings the fault-code row in line with the current choices before the checks below.
    	checkFaultCodeRequirement();
    	
    	TimeControl startTime = (TimeControl)view.findViewById(R.id.start_time);
		Spinner closingCode = (Spinner)view.findViewById(R.id.closing_code);
		EditText reclamation = (EditText)view.findViewById(R.id.reclamation);
		EditText inventoryItem = (EditText)view.findViewById(R.id.inventory_item);
		EditText serialNum = (EditText)view.findViewById(R.id.serial_num);
		HorizontalNumberPicker quantityPicker = (HorizontalNumberPicker)view.findViewById(R.id.quantity_picker);
		HorizontalNumberPicker durationPicker = (HorizontalNumberPicker)view.findViewById(R.id.duration_picker);
		Spinner faultCodeSpinner = (Spinner) view.findViewById(R.id.fault_code);
		
		Operation op = new Operation();
		op.InventoryItemQuantity = quantityPicker.getNumber();
		// Started is taken as a Date before the minutes are added, so the add on the Calendar
		// cannot shift it. Example: a start of 09:00 with a duration of 45 gives Finished 09:45.
		op.Started = startTime.getTime().getTime();
		Calendar finished = startTime.getTime();
		finished.add(Calendar.MINUTE, durationPicker.getNumber());
		op.Finished = finished.getTime();		
		op.ReclamationCode = reclamation.getText().toString().trim();
		op.InventoryBarcodeNumber = inventoryItem.getText().toString().trim();
		// The entered material text serves as both the barcode and the item code.
		op.InventoryItemCode = op.InventoryBarcodeNumber;
		op.MaterialSerial = serialNum.getText().toString();
		
		// Quantity follows the material: a material with quantity 0 becomes quantity 1, and no
		// material with quantity 3 becomes quantity 0.
		if(op.InventoryBarcodeNumber.length() > 0 && op.InventoryItemQuantity == 0) op.InventoryItemQuantity = 1;
		if(op.InventoryBarcodeNumber.length() == 0 && op.InventoryItemQuantity > 0) op.InventoryItemQuantity = 0;
		
		@SuppressWarnings("unchecked")
		Pair<String, String> ccp = (Pair<String, String>)closingCode.getSelected();
		// The checks run in the order closing code, reclamation, fault code. Each failure names
		// the mandatory field and returns, leaving the dialog open with the input intact.
		if(ccp != null)
		{
			op.ClosingCode = ccp.second;
			op.ClosingCodeText = ccp.first;
			if(op.ReclamationCode == null || op.ReclamationCode.length() == 0)
			{
				MessageFactory.showMandatory(R.string.reclamation);
				return;				
			}
		}
		else
		{
			MessageFactory.showMandatory(R.string.closing_code);
			return;
		}

		// Fault code
		@SuppressWarnings("unchecked")
		Pair<String, String> fault = (Pair<String, String>) faultCodeSpinner.getSelected();
		if (fault != null) {
			op.FaultCode = fault.second;
		}

		// Same rule as checkFaultCodeRequirement: a fault code is needed only when a material is
		// given and the closing code is not in noReplacementClosingCodes.
		if (op.InventoryItemCode.length() > 0 && !noReplacementClosingCodes.contains(op.ClosingCode))
		{
			if (op.FaultCode == null || op.FaultCode.length() == 0) {
				MessageFactory.showMandatory(R.string.fault_code);
				return;
			}
		}

		SortieManager.addOperation(sortie, op);
		// The dialog closes only when a dismiss listener is set; without one the operation is
		// still added and the dialog stays open.
		if(dismissListener != null)
		{
			dismissListener.onDismiss(dialog);
			dialog.dismiss();
		}
	}
	
	public void prepareUpdate(Operation op)
	{
		// Needs view, so this works only after onCreateDialog has run.
		TimeControl startTime = (TimeControl)view.findViewById(R.id.start_time);
		Spinner closingCode = (Spinner)view.findViewById(R.id.closing_code);
		EditText reclamation = (EditText)view.findViewById(R.id.reclamation);
		EditText inventoryItem = (EditText)view.findViewById(R.id.inventory_item);
		EditText serialNum = (EditText)view.findViewById(R.id.serial_num);
		HorizontalNumberPicker quantityPicker = (HorizontalNumberPicker)view.findViewById(R.id.quantity_picker);
		HorizontalNumberPicker durationPicker = (HorizontalNumberPicker)view.findViewById(R.id.duration_picker);
		Spinner faultCodeSpinner = (Spinner) view.findViewById(R.id.fault_code);

		quantityPicker.setNumber(op.InventoryItemQuantity);
        startTime.setTime(op.Started);
        // The duration is the absolute gap converted to whole minutes, truncating, so 45 minutes
        // 30 seconds becomes 45.
        long diff = Math.abs(op.Finished.getTime() - op.Started.getTime());
        durationPicker.setNumber((int) TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS));
		reclamation.setText(op.ReclamationCode);
		inventoryItem.setText(op.InventoryItemCode);
		serialNum.setText(op.MaterialSerial);
		
		// Spinner entries are matched on their stored code. With no match the selection is left as
		// it was, and a null FaultCode never matches.
		for(int i = 0; i < closingCode.getCount(); i++)
		{
			@SuppressWarnings("unchecked")
			Pair<String, String> entry = (Pair<String, String>)closingCode.getItemAtPosition(i);
			if(entry.second.equals(op.ClosingCode))
			{
				closingCode.setSelection(i);
				break;				
			}
		}
		for(int i = 0; i < faultCodeSpinner.getCount(); i++)
		{
			@SuppressWarnings("unchecked")
			Pair<String, String> entry = (Pair<String, String>)faultCodeSpinner.getItemAtPosition(i);
			if(entry.second.equals(op.FaultCode))
			{
				faultCodeSpinner.setSelection(i);
				break;
			}
		}
		
		
	}
	

}
