/*
 * Dialog that lets the user choose which of two customers a sortie belongs to: the found customer
 * or the sortie's current customer. setData must be called before the dialog is created, because
 * onCreateDialog calls populate. populate reads both objects to label two radio buttons and tags
 * each button with its customer ID. Confirming sends the choice to changeSortieOwnership. On
 * success the handler rewrites the same Sortie object's customer and instance and passes it to
 * onPositive.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.OnFollowUpSortieListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.Customer;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.List;

public class UpdateDeviceUsage  extends DialogFragmentBase
{
	/**
	 * Sortie whose owner may change; it is updated in place on success, so whoever passed it in
	 * sees the new customer and instance.
	 */
	private Sortie sortie = null;
	/**
	 * Customer offered as the alternative owner; its first instance is used both in the label and
	 * as the instance sent to the service.
	 */
	private Customer foundCustomer = null;
	View view;
	
	private OnFollowUpSortieListener onFollowUpSortieListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// re-created by the system (rotation, process restore): the customers and the listener are gone, so it closes
		closeIfRecreated(this, foundCustomer);
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.dialog_update_device_usage, null);
	
		// Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout	
		
		builder.setView(view)
			.setMessage(R.string.update_device_usage)
			.setPositiveButton(R.string.update_device_usage, null)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
	            public void onClick(DialogInterface dialog, int id) 
	            {
					UpdateDeviceUsage.this.onNegative();	
				}
	        });
		
		// populate runs before the dialog is built and needs both the view inflated above and the
		// data from setData.
		populate();
		
		final AlertDialog dialog = builder.create();
		
		// The handler attached after show replaces the default dismissing one, so a missing
		// selection leaves the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{
		    @Override
		    public void onShow(DialogInterface dialogInterface) 
		    {
		        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        button.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View view)
		            {
		            	RadioGroup radioGroup = (RadioGroup)UpdateDeviceUsage.this.view.findViewById(R.id.customer_radio_group);
		            	RadioButton radioButton = (RadioButton)UpdateDeviceUsage.this.view.findViewById(radioGroup.getCheckedRadioButtonId());
		            	
		            	if (radioButton == null)
		            	{
		            		MessageFactory.showMandatory(R.string.customer_info);
		            		return;
		            	}
		            	
		            	// Tags hold the customer IDs set in populate and are read back as String.
		            	String customerId = (String)radioButton.getTag();
		            	
		            	XSoap soap = new XSoap();

		            	MessageFactory.showProgress(R.string.progress_processing);
		            	
						// Sends the sortie code, the found customer's first instance ID and the
						// chosen customer ID.
						soap.changeSortieOwnership(sortie.Code, foundCustomer.Instances[0].ID, customerId, new XSoap.XSoapFeed()
						{
							@Override
							public void Succeeded(final WebMethodResult result) 
							{
							    // The result message is shown on success as well as on error.
							    MessageFactory.show(result);
							    	
							    if (!result.HasErrors)
							    {
							    	// A Sortie return value supplies the new customer and closing
							    	// codes. Any other value is treated as a Customer, which
							    	// replaces the current one only when non-null. In both cases
							    	// the instance becomes the found customer's first instance.
							    	Sortie followUpSortie = result.ReturnValue instanceof Sortie ? (Sortie)result.ReturnValue : null;
							    	
							    	if (followUpSortie != null)
						    	    {
							    		sortie.Customer = followUpSortie.Customer;
							    		sortie.Instance = foundCustomer.Instances[0];
							             
							    		sortie.AvailableClosingCodes = followUpSortie.AvailableClosingCodes;
						    	    }
							    	else
						    	    {
							    		Customer changedCustomer = (Customer)result.ReturnValue;
							    		if (changedCustomer != null)
							    			sortie.Customer = changedCustomer;
							    		sortie.Instance = foundCustomer.Instances[0];
						    	    }
							    	
							        onPositive(sortie);
							    }
							}	
						});
					 }
		        });
		    }
		 });	
		
	    return dialog;
    }

	@Override
	public void onResume() 
	{
	    super.onResume();
	
	}
	
	public void setData(Sortie sortie, Customer foundCustomer)
	{
		this.sortie = sortie;
		this.foundCustomer = foundCustomer;
	}
	
	public void setOnFollowUpSortieListener(OnFollowUpSortieListener listener)
	{
		this.onFollowUpSortieListener = listener;	
	}
	
	/**
	 * Each label joins five lines with CRLF: a caption, a dash separator, code and name, a blank
	 * line, then the first instance's address; e.g. code "CODE" and name "NAME" give the third
	 * line "CODE NAME".
	 */
	void populate()
	{
		List<Object> customerDetails = new ArrayList<Object>();
		
		customerDetails.add(getResources().getString(R.string.customer_found));
		customerDetails.add("-----------------");
		customerDetails.add(foundCustomer.Code + " " + foundCustomer.FullName);
		customerDetails.add(" ");
		customerDetails.add(foundCustomer.Instances[0].Address);
		
		RadioButton currentCustomer = (RadioButton)view.findViewById(R.id.current_customer);
		currentCustomer.setText(Utility.join("\r\n", customerDetails.toArray()));
		
		// Radio tags carry the customer IDs that the OK handler sends as the chosen owner.
		currentCustomer.setTag(foundCustomer.ID);
		
		customerDetails = new ArrayList<Object>();
		Customer customer = sortie.Customer;
		
		customerDetails.add(getResources().getString(R.string.customer_actual));
		customerDetails.add("-----------------");
		customerDetails.add(customer.Code + " " + customer.FullName);
		customerDetails.add(" ");
		customerDetails.add(customer.Instances[0].Address);
		
		RadioButton actualCustomer = (RadioButton)view.findViewById(R.id.actual_customer);
		actualCustomer.setText(Utility.join("\r\n", customerDetails.toArray()));
		
		// The sortie's current customer is tagged the same way, so choosing it sends its own ID
		// back to the service.
		actualCustomer.setTag(customer.ID);
	}
}
