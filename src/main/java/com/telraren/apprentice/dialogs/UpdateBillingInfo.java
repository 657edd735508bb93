/*
 * Dialog that loads the active sortie's billing details, lets the user edit the tax and e-bill
 * fields, and saves them back. onCreateDialog inflates the layout into the shared view field. Each
 * onResume then calls populate, which fetches billing info asynchronously and hands off to
 * populateInternal on the UI thread to fill the widgets. Pressing OK runs onProcess, which reads
 * the widgets through getUpdatedBillingInfo, validates them and calls the save service. On success
 * it copies part of the result into the cached sortie and calls onPositive; the flags set by
 * doNotLinkWithSortie and showUserTypeSelection are read along this path.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Spinner;
import com.telraren.core.XSoap;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.AddressUnit;
import com.telraren.remote.stubs.BillingInfo;
import com.telraren.remote.stubs.Customer;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class UpdateBillingInfo  extends DialogFragmentBase
{
	/**
	 * Billing data last loaded by populate, either from the server or from the cached sortie;
	 * populateInternal reads it to fill the widgets and assumes it is non-null.
	 */
	BillingInfo billingInfo;
	/**
	 * When true, the save call carries the active sortie's code; doNotLinkWithSortie clears it so
	 * null is sent in its place.
	 */
	boolean linkWithSortie = true;
	private Spinner citySpinner = null;
	private Spinner countySpinner = null;
	/**
	 * Inflated once in onCreateDialog; every other method looks widgets up in it, so none of them
	 * may run before the dialog is created.
	 */
	View view;
	
	/**
	 * Set by showUserTypeSelection; when true, populate shows the user type row, populateInternal
	 * tags its radio buttons and onProcess requires a choice.
	 */
	boolean pickUserType = false;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.dialog_update_billing_info, null);

		// Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout	
		
		builder.setView(view)
			.setMessage(R.string.get_billing_details)
			.setPositiveButton(R.string.action_OK, null)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
	            public void onClick(DialogInterface dialog, int id) 
	            {
					UpdateBillingInfo.this.onNegative();	
				}
	        });
		
		final AlertDialog dialog = builder.create();
		
		// The OK button gets its handler only once shown, replacing the default one that would
		// dismiss the dialog, so onProcess can leave it open when a mandatory field is missing.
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
		            	UpdateBillingInfo.this.onProcess(dialog);
		            }
		        });
		    }
		 });	
		
	    return dialog;
    }
	
	public void doNotLinkWithSortie()
	{
		linkWithSortie = false;	
	}
	
	private void ensureSpinners(View view)
	{
		citySpinner = (Spinner) view.findViewById(R.id.city_spinner);
		countySpinner = (Spinner) view.findViewById(R.id.county_spinner);
	}

	@Override
	public void onResume() 
	{
	    super.onResume();
	    // Reloads on every resume, so the fields are refilled from the fetched data and any
	    // unsaved edits are replaced.
	    populate();
	}
	
	/**
	 * True for null, empty or whitespace-only text; for example "  " counts as empty.
	 */
	boolean isEmpty(String v)
	{
		return v == null || v.trim().length() == 0;
	}
	
	/**
	 * Locks each of title, tax number and tax office only when the customer is already an obligant
	 * and that value is filled; e.g. an obligant with Title "X" gets a disabled title, while an
	 * empty TaxOffice stays editable so it can be completed.
	 */
	void eBillObligant(BillingInfo bi)
	{
		view.findViewById(R.id.title).setEnabled(!bi.eBillObligant || isEmpty(bi.Title));
		view.findViewById(R.id.tax_number).setEnabled(!bi.eBillObligant || isEmpty(bi.TaxNumber));
		view.findViewById(R.id.tax_office).setEnabled(!bi.eBillObligant || isEmpty(bi.TaxOffice));
	}
	
	public void showUserTypeSelection()
	{
		pickUserType = true;
	}
	
	void populate()
	{	
		if (pickUserType)
		{
			view.findViewById(R.id.user_type_table_row).setVisibility(View.VISIBLE);
		}
		
		XSoap soap = new XSoap();
		
		final Sortie sortie = SharedData.getCurrent().getActiveSortie();
		
		// The progress indicator is hidden in the UI-thread runnable below, after the widgets are
		// filled.
		MessageFactory.showProgress(R.string.progress_processing);
		
		soap.getBillingInfo(sortie.Code, new XSoap.XSoapFeedRaw()
		{
			@Override
			public void Succeeded(final SoapObject result) 
			 {
				// A null service result falls back to the billing info cached on the active
				// sortie's customer.
				if (result != null)
				{
					billingInfo = new BillingInfo(result);
				}
				else
				{
					billingInfo = sortie.Customer.BillingInfo;	
				}
				
				// Widget work is posted through ActivityBroker.runOnUiThread rather than done
				// directly in the feed callback.
				ActivityBroker.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						populateInternal();
						MessageFactory.hideProgress();
					}
				});
			 }
		});
	}
	
	void populateInternal()
	{
		final View view = this.view;
		
		ensureSpinners(view);
		
		eBillObligant(billingInfo);
		
		final CheckBox eBillObligantCheckBox = ((CheckBox)view.findViewById(R.id.e_bill_obligant));
		final CheckBox eArchiveCargoCheckBox = ((CheckBox)view.findViewById(R.id.e_archive_cargo));
		final EditText eBillNote = (EditText)view.findViewById(R.id.e_bill_note);
		
		// Shows the e-bill note and hides the archive cargo option while the obligant box is
		// checked, and the reverse while it is not; shared by the click listener and the initial
		// call below.
		final Runnable stateChangeListener = new Runnable() 
		{
			@Override
			public void run() 
			{
				boolean checked = eBillObligantCheckBox.isChecked();
				eBillNote.setVisibility(checked ? View.VISIBLE : View.GONE);
				eArchiveCargoCheckBox.setVisibility(checked ?  View.GONE : View.VISIBLE);
			}
		};
		
		eBillObligantCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View cb) 
			{
				stateChangeListener.run();
			}
		});
		
		// An obligant customer stays obligant: the box is checked and disabled so the user cannot
		// clear it.
		if (billingInfo.eBillObligant)
		{
			eBillObligantCheckBox.setChecked(true);
			eBillObligantCheckBox.setEnabled(false);
			eArchiveCargoCheckBox.setVisibility(View.GONE);
		}
		else
		{
			eBillObligantCheckBox.setEnabled(true);
			eArchiveCargoCheckBox.setVisibility(View.VISIBLE);
		}
		
		// Applies the visibility rule once for the state set above, since setChecked does not go
		// through the click listener.
		stateChangeListener.run();
		
		final EditText title = (EditText)view.findViewById(R.id.title);
		title.setText(billingInfo.Title);
		
		final EditText taxOffice = (EditText)view.findViewById(R.id.tax_office);
		taxOffice.setText(billingInfo.TaxOffice);
		
		final EditText taxNumber = (EditText)view.findViewById(R.id.tax_number);
		taxNumber.setText(billingInfo.TaxNumber);
		
		final EditText addressLine1 = (EditText)view.findViewById(R.id.address_line1);
		addressLine1.setText(billingInfo.AddressLine1);
		
		final EditText addressLine2 = (EditText)view.findViewById(R.id.address_line2);
		addressLine2.setText(billingInfo.AddressLine2);
		
		final EditText zipCode = (EditText)view.findViewById(R.id.zip_code);
		zipCode.setText(billingInfo.ZipCode);
		
		// Address fields are shown read-only, yet getUpdatedBillingInfo still reads them back into
		// the object that is saved.
		view.findViewById(R.id.address_line1).setEnabled(false);
		view.findViewById(R.id.address_line2).setEnabled(false);
		view.findViewById(R.id.zip_code).setEnabled(false);
		view.findViewById(R.id.city_spinner).setEnabled(false);
		view.findViewById(R.id.county_spinner).setEnabled(false);
		
		if (pickUserType)
		{
			// Tags 1 and 2 are the user type codes onProcess reads back; when nothing is selected,
			// onProcess uses 0.
			RadioButton user_type_owner = (RadioButton)view.findViewById(R.id.user_type_owner);
			user_type_owner.setText(getResources().getString(R.string.user_type_owner));
			user_type_owner.setTag(1);
			RadioButton user_type_hirer = (RadioButton)view.findViewById(R.id.user_type_hirer);
			user_type_hirer.setText(getResources().getString(R.string.user_type_hirer));
			user_type_hirer.setTag(2);
		}
		
		final AddressUnit unit = billingInfo.City;
		final Context ctx = getActivity();
		
		// The city list is filled with selection -1 and then set from the cached city's index;
		// counties are loaded only when a city is known.
		this.populateSpinner(ctx, citySpinner, SharedData.getCurrent().getCities(), -1);

		if (unit != null)
		{
			citySpinner.setSelection(SharedData.getCurrent().getCityIndex(unit.ID));
			
			List<AddressUnit> counties = SharedData.getCurrent().getCountiesOf(unit.ID);
			
			this.populateSpinner(ctx, countySpinner, counties, -1);
			
			AddressUnit countyUnit = billingInfo.County;
			
			if (countyUnit != null)
			{
				// indexOf yields -1 when the county is not in the list, the same value
				// populateSpinner was given when the list was filled.
				countySpinner.setSelection(counties.indexOf(countyUnit));
			}
			
			MessageFactory.hideProgress();
		}
		
		// Any city change reloads the county list for that city with selection -1, so the previous
		// county is dropped.
		citySpinner.setOnChangedListener(new Spinner.OnChangedListener()
		{
			@Override
			public void onChange(Object currentItem) 
			{
				AddressUnit selectedCity = (AddressUnit)currentItem;
				
				populateSpinner(ctx, countySpinner, SharedData.getCurrent().getCountiesOf(selectedCity.ID), -1);
			}
		});
	}
	
	/**
	 * Hands the list to the custom Spinner through setList and applies the given index; every
	 * caller here passes -1.
	 */
	private void populateSpinner(Context ctx, Spinner spinnerControl, List<AddressUnit> list, int selection)
	{
	    ArrayAdapter<AddressUnit> adapter = new ArrayAdapter<AddressUnit>(ctx, android.R.layout.simple_spinner_item, list);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	    spinnerControl.setList(list);
	    spinnerControl.setSelection(selection);
	}
	
	/**
	 * Builds a new BillingInfo from the widgets' current state, including hidden or disabled ones,
	 * plus the spinners' selected units; UserType is left for onProcess to set.
	 */
	BillingInfo getUpdatedBillingInfo()
	{
		BillingInfo billingInfo = new BillingInfo();
		
		billingInfo.eBillObligant = ((CheckBox)view.findViewById(R.id.e_bill_obligant)).isChecked();
		billingInfo.eBillNote = ((EditText)view.findViewById(R.id.e_bill_note)).getText().toString();
		billingInfo.eArchiveCargo = ((CheckBox)view.findViewById(R.id.e_archive_cargo)).isChecked();
		
		billingInfo.Title = ((EditText)view.findViewById(R.id.title)).getText().toString();
		
		billingInfo.TaxOffice = ((EditText)view.findViewById(R.id.tax_office)).getText().toString();
		billingInfo.TaxNumber = ((EditText)view.findViewById(R.id.tax_number)).getText().toString();
		
		billingInfo.AddressLine1 = ((EditText)view.findViewById(R.id.address_line1)).getText().toString();
		billingInfo.AddressLine2 = ((EditText)view.findViewById(R.id.address_line2)).getText().toString();
		billingInfo.ZipCode = ((EditText)view.findViewById(R.id.zip_code)).getText().toString();
		
		billingInfo.City = (AddressUnit)citySpinner.getSelected();
		billingInfo.County = (AddressUnit)countySpinner.getSelected();
		
		return billingInfo;
	}
	
	/**
	 * Copies only the tax number, tax office and the three e-bill fields into the cached sortie's
	 * billing info; the cached title, address, city, county and user type keep their old values.
	 */
	void updateCache(BillingInfo bi)
	{
		Sortie sortie = SharedData.getCurrent().getActiveSortie();
		
		sortie.Customer.BillingInfo.TaxNumber = bi.TaxNumber;
		sortie.Customer.BillingInfo.TaxOffice = bi.TaxOffice;
		sortie.Customer.BillingInfo.eBillNote = bi.eBillNote;
		sortie.Customer.BillingInfo.eBillObligant = bi.eBillObligant;
		sortie.Customer.BillingInfo.eArchiveCargo = bi.eArchiveCargo;
	}
	
	/**
	 * Returns early, leaving the dialog open, at the first failed rule: tax office, then tax
	 * number when obligant, then a user type when pickUserType is set.
	 */
	void onProcess(final DialogInterface dialog)
	{
		final BillingInfo bi = getUpdatedBillingInfo();
		
		// Tax office and tax number are mandatory only for an obligant; for a non-obligant both
		// may be blank.
		if (bi.eBillObligant && (bi.TaxOffice == null || bi.TaxOffice.length() == 0))
		{
		    MessageFactory.showMandatory(R.string.tax_office);
		    return;
		}
		
		if (bi.eBillObligant && (bi.TaxNumber == null || bi.TaxNumber.length() == 0))
		{
		    MessageFactory.showMandatory(R.string.tax_number);
		    return;
		}
		
		if (pickUserType)
		{
			RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.user_type_radio_group);
			RadioButton radioButton = (RadioButton)view.findViewById(radioGroup.getCheckedRadioButtonId());
			
			int userType;
			
			if (radioButton != null)
			{
				// The tags set in populateInternal are Integer 1 or 2; with nothing checked,
				// getCheckedRadioButtonId gives -1, no view is found and userType falls to 0.
				userType = (Integer)radioButton.getTag();
			}
			else
			{
				userType = 0;
			}
			
			if (userType == 0)
			{
				MessageFactory.showMandatory(R.string.user_type);
				return;
			}
			
			bi.UserType = userType;
		}
		
		final Sortie sortie = SharedData.getCurrent().getActiveSortie();
		final Customer customer = sortie.Customer;
		
		final XSoap soap = new XSoap();

		MessageFactory.showProgress(R.string.progress_processing);
		
		// The sortie code is sent only when linkWithSortie is true; otherwise null goes in its
		// place.
		soap.saveBillingInfo(customer.ID, linkWithSortie ? sortie.Code : null, bi, new XSoap.XSoapFeedHandlingException()
		{
			@Override
			public void Succeeded(final WebMethodResult result) 
			{
				MessageFactory.hideProgress();
				
			    // A result with errors is shown and the dialog stays open; only success updates
			    // the cache and passes the edited data to onPositive.
			    if (result.HasErrors)
			    {
			    	MessageFactory.show(result);
			    }
			    else
			    {
			        updateCache(bi);
			        onPositive(bi);
			    }
			}
			
			@Override
			public void Failed(Exception ex) 
			{
				MessageFactory.showException(ex);
			}
		});
    }
}
