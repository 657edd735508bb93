/*
 * Lets the user confirm or change the technician for a sortie before it is dispatched. The dialog
 * shows the sortie's technician, the customer's name and the customer's phones, and it offers
 * technicians from a parameter XML file as autocomplete suggestions. On OK it writes the entered
 * text into the caller's bundle under TECH_CODE. setSortie must be called before the dialog is
 * created, because populate reads the sortie and onClick writes into the bundle. The caller learns
 * of the confirmation only through the dismiss listener, which onClick calls itself; Cancel just
 * closes.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telraren.adapters.FilterableAdapter;
import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.PhoneControl;
import com.telraren.core.XMLHelper;
import com.telraren.data.ParameterManager;
import com.telraren.remote.stubs.Sortie;

import java.util.ArrayList;
import java.util.List;

public class DispatchService extends DialogFragment implements
		DialogInterface.OnClickListener {

	/**
	 * Key under which onClick stores the technician text in the bundle given to setSortie; the
	 * receiver reads the value back by this name.
	 */
	public static String TECH_CODE = "TECH_CODE";

	private View view = null;
	/**
	 * This listener is never attached to the dialog, so Cancel or any other close does not reach
	 * it; only onClick calls it.
	 */
	private DialogInterface.OnDismissListener dismissListener = null;
	private Sortie sortie = null;
	private Bundle transporterBundle = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Build the dialog and set up the button click handlers
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Get the layout inflater
		view = inflater.inflate(R.layout.dialog_dispatch_service, null);
		builder.setView(view)
				.setMessage(R.string.op_service_dispatching)
				.setPositiveButton(R.string.action_OK, this)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		// Runs before create, so the view must already be inflated and the sortie already set.
		populate(view);
		return builder.create();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener l) {
		dismissListener = l;
	}

	private void populate(View v) {
		((TextView) v.findViewById(R.id.technician)).setText(sortie.Technician);
		// A null Customer skips the name and all phones; a Customer with a null Address still gets
		// its name shown.
		if (sortie.Customer != null)
			((TextView) v.findViewById(R.id.customer_name)).setText(sortie.Customer.FullName);
		if (sortie.Customer != null && sortie.Customer.Address != null) {
			((PhoneControl) v.findViewById(R.id.home_phone)).setText(sortie.Customer.Address.HomePhone);
			((PhoneControl) v.findViewById(R.id.work_phone)).setText(sortie.Customer.Address.WorkPhone);
			((PhoneControl) v.findViewById(R.id.mobile_phone)).setText(sortie.Customer.Address.MobilePhone);
		}

		AutoCompleteTextView tech = (AutoCompleteTextView) v.findViewById(R.id.technician);
		// Android treats a threshold of 0 as 1, so suggestions appear from the first typed
		// character.
		tech.setThreshold(0);
		// Each pair holds the Code and Name fields of a technician entry; the cast on the next
		// line needs readXML to return an ArrayList at runtime.
		List<Pair<String,String>> techs = XMLHelper.readXML(ParameterManager.getFileName(ParameterManager.PTechnicians), "Code","Name");
		tech.setAdapter(new FilterableAdapter(ActivityBroker.getInstance().current(), android.R.layout.simple_list_item_2,(ArrayList<Pair<String,String>>) techs));

	}

	/**
	 * The bundle stays owned by the caller, and onClick adds TECH_CODE to it in place.
	 */
	public void setSortie(Sortie sortie,Bundle transporterBundle) {
		this.sortie = sortie;
		this.transporterBundle = transporterBundle;
	}

	public void onClick(DialogInterface dialog, int which) {
		MessageFactory.showProgress(R.string.progress_processing);
		// Takes whatever text the field holds, typed or filled from a suggestion, with no check
		// for empty.
		EditText techv = (EditText) view.findViewById(R.id.technician);
		String technician = techv.getText().toString();

		transporterBundle.putString(TECH_CODE,technician);
		// AlertDialog closes the dialog itself after this handler returns; the listener only
		// receives the dialog.
		if (this.dismissListener != null)
			this.dismissListener.onDismiss(dialog);
	}
}
