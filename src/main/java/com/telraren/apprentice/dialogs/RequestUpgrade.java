/*
 * Collects an upgrade request for the active sortie's customer and sends it with XSoap when OK is
 * pressed. populate fills the offered device, flue length and elbow spinners and prefills the
 * customer's name and a phone number. onClick reads the same view back, including two free-text
 * answers, and passes everything, with the sortie instance and customer IDs, to requestUpgrade.
 * The result is only shown to the user.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.CustomerAddress;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.List;

public class RequestUpgrade extends DialogFragment implements DialogInterface.OnClickListener {

	View view;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		view = getActivity().getLayoutInflater().inflate(R.layout.dialog_request_upgrade, null);

		// The fragment itself handles OK, so AlertDialog dismisses as soon as onClick runs, and no
		// field is checked before sending.
		builder.setView(view).setMessage(R.string.upgrade_request).setPositiveButton(R.string.action_OK, this)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		populate();

		return builder.create();
	}

	void populate() {
		Utility.populateSpinner(view, R.id.offered_device_spinner, R.string.upgrade_request_offered_device,
				ParameterManager.PProducts, "Name", "Code");

		List<Pair<String, String>> options = new ArrayList<>();

		// Labels run from "1 cm" to "10 cm" with values "1" to "10"; the elbow list below does the
		// same for 1 to 4.
		for (int i = 1; i <= 10; i++)
			options.add(new Pair<>(String.format("%d cm", i), Integer.toString(i)));

		Utility.populateSpinner(view, R.id.flue_length_spinner, R.string.upgrade_request_flue_length, options);

		options = new ArrayList<>();

		for (int i = 1; i <= 4; i++)
			options.add(new Pair<>(String.format("%d adet", i), Integer.toString(i)));

		Utility.populateSpinner(view, R.id.elbows_spinner, R.string.upgrade_request_elbows, options);

		Sortie sortie = SharedData.getCurrent().getActiveSortie();

		((EditText) view.findViewById(R.id.customer_name)).setText(sortie.Customer.FullName);

		String phone;
		CustomerAddress address = sortie.Customer.Address;

		// Picks the first non-null of mobile, home and work phone; an empty string counts as
		// present and is used.
		if (address == null)
			phone = null;
		else if (address.MobilePhone != null)
			phone = address.MobilePhone;
		else if (address.HomePhone != null)
			phone = address.HomePhone;
		else
			phone = address.WorkPhone;

		// Strips parentheses and spaces, so "(111) 222 3333" becomes "1112223333".
		if (phone != null)
			phone = phone.replace("(", "").replace(")", "").replace(" ", "");

		((EditText) view.findViewById(R.id.customer_phone)).setText(phone);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MessageFactory.showProgress(R.string.progress_processing);

		String fullName = ((EditText) view.findViewById(R.id.customer_name)).getText().toString();
		String phone = ((EditText) view.findViewById(R.id.customer_phone)).getText().toString();

		Spinner offeredDeviceSpinner = (Spinner) view.findViewById(R.id.offered_device_spinner);
		String thermostatQuestion = ((EditText) view.findViewById(R.id.thermostat_question))
				.getText().toString();
		String condensingBoilerQuestion = ((EditText) view.findViewById(R.id.condensing_boiler_question))
				.getText().toString();

		Spinner elbowsSpinner = (Spinner) view.findViewById(R.id.elbows_spinner);
		Spinner flueLengthSpinner = (Spinner) view.findViewById(R.id.flue_length_spinner);

		Pair<String, String> offeredDeviceValue = (Pair<String, String>) offeredDeviceSpinner.getSelected();

		String offeredDevice;

		// An unselected offered device is sent as null rather than stopping the request.
		if (offeredDeviceValue != null)
			offeredDevice = offeredDeviceValue.second;
		else
			offeredDevice = null;

		// Both values are sent as whatever getSelection returns for their spinner; the value
		// strings built into the option pairs in populate are not read here.
		int flueLength = flueLengthSpinner.getSelection();
		int elbows = elbowsSpinner.getSelection();

		Sortie sortie = SharedData.getCurrent().getActiveSortie();

		XSoap xSoap = new XSoap();

		xSoap.requestUpgrade(sortie.Instance.ID, sortie.Customer.ID, fullName, phone, flueLength,
				elbows, thermostatQuestion, condensingBoilerQuestion,
				offeredDevice, new XSoap.XSoapFeed() {
					@Override
					public void Succeeded(WebMethodResult result) {
						MessageFactory.show(result);
					}
				});
	}
}
