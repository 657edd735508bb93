/*
 * Dialog that lets the user pick a contract type and adds it to the shared ContractSalesHelper
 * list. onCreateDialog inflates the layout and finds the spinner and the price field. onStart then
 * fetches the eligible types; when they arrive, the spinner is filled, and picking an entry shows
 * its price. The Add button adds the chosen entry, if there is one, and then notifies the listener
 * set with setOnDismissListener.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.OnEligibleContractsQueryListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.data.ContractSalesHelper;
import com.telraren.remote.stubs.SLA;

import java.util.List;

public class AddContract extends DialogFragment implements DialogInterface.OnClickListener
{
	private View view = null;
	/**
	 * Set by populate during onCreateDialog. renderContractTypes and onClick rely on these fields,
	 * and the fragment lifecycle runs onCreateDialog before onStart.
	 */
	private Spinner slaSpinner = null;
	private EditText priceText = null;
	private DialogInterface.OnDismissListener dismissListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
           
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_add_contract, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
               // Add action buttons
               .setMessage(R.string.add_contract)
               .setPositiveButton(R.string.action_add, this)
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   // Empty handler: AlertDialog closes itself on a button press, so Cancel only
                   // dismisses.
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        populate(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }
    @Override
    public void onStart()
    {
    	super.onStart();
		// The query runs on every onStart, so coming back to the dialog fetches the list again;
		// the progress indicator stays until the listener is called.
		MessageFactory.showProgress(R.string.progress_query);

        ContractSalesHelper.getInstance().getEligibleContractTypes(new OnEligibleContractsQueryListener()
		{			
			@Override
			public void onContractsFetch(List<SLA> aResult)
			{
				MessageFactory.hideProgress();
				renderContractTypes(aResult);
			}
		});
    }
    
    public void setOnDismissListener (DialogInterface.OnDismissListener listener)
    {
    	dismissListener = listener;
    }

	private void populate(View view)
	{
		slaSpinner = (Spinner)view.findViewById(R.id.sla);
		priceText = (EditText)view.findViewById(R.id.price);
	}

	void renderContractTypes(List<SLA> list)
	{		
		slaSpinner.setOnRenderListener(new Spinner.OnRenderListener()
		{			
			@Override
			public String onRender(Object item)
			{
				return ((SLA)item).Name;
			}
		});
		// No entry starts selected, so onClick adds nothing unless the user picks one.
		slaSpinner.setSelection(-1);
		slaSpinner.setList(list);
		slaSpinner.setPrompt(getResources().getString(R.string.sla));
		
		// Each change writes the chosen SLA's Price into the field as a local currency string;
		// onClick never reads the field back.
		slaSpinner.setOnChangedListener(new Spinner.OnChangedListener()
		{			
			@Override
			public void onChange(Object item)
			{
				// set price:
				SLA contract = (SLA)item;
				double p = contract.Price;
				priceText.setText(Utility.toLocalCurrencyString(p));
			}
		});
		
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// which is not checked because this listener is registered only on the Add button. The
		// dismiss listener is called even when nothing was selected.
		SLA selected = (SLA)slaSpinner.getSelected();
		if(selected != null) ContractSalesHelper.getInstance().add(selected);
		if(dismissListener != null) dismissListener.onDismiss(dialog);
		
	}

}
