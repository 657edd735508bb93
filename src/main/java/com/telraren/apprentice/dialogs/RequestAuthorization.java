/*
 * Lets the user pick a mobile number belonging to the active sortie's contact or customer, then
 * requests an auto-renewal authorization for the sortie through XSoap. bindPhones gathers the
 * numbers that isCellPhone accepts, without duplicates, into the phone_number spinner. onShow
 * replaces both button handlers so that OK runs onProcess and Cancel runs onNegative. The web
 * result is shown, then its ReturnValue goes to onPositive on success, or onNegative is called on
 * error.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.OnOneOffClickListener;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.CustomerAddress;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.List;

public class RequestAuthorization extends DialogFragmentBase {

	private View view = null;
	private DialogInterface.OnDismissListener dismissListener = null;
	OnOneOffClickListener singleClickListener;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		view = getActivity().getLayoutInflater().inflate(R.layout.dialog_request_authorization, null);

		builder.setView(view).setMessage(R.string.add_contract).setPositiveButton(R.string.action_OK, null)
				.setNegativeButton(R.string.cancel, null);

		populate(view);

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				// Kept in a field and rebuilt on each show; it wraps onProcess so the OK press
				// goes through OnOneOffClickListener's onOneClick instead of a plain click
				// handler.
				singleClickListener = new OnOneOffClickListener() {
					@Override
					public void onOneClick(View v) {
						onProcess(dialog);
					}
				};
				positiveButton.setOnClickListener(singleClickListener);

				Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onNegative();
					}
				});
			}
		});

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	private void populate(View view) {
		this.bindPhones();
	}

	public void bindPhones() {
		Sortie sortie = SharedData.getCurrent().getActiveSortie();

		// The order of the checks sets the spinner order: contact phone first, then mobile, home
		// and work. contains skips a number already added, for example a mobile equal to the
		// contact phone.
		List<String> phones = new ArrayList<String>();

		if (this.isCellPhone(sortie.ContactPhone)) {
			phones.add(sortie.ContactPhone);
		}

		if (sortie.Customer != null && sortie.Customer.Address != null) {
			CustomerAddress address = sortie.Customer.Address;

			if (this.isCellPhone(address.MobilePhone) && !phones.contains(address.MobilePhone)) {
				phones.add(address.MobilePhone);
			}

			if (this.isCellPhone(address.HomePhone) && !phones.contains(address.HomePhone)) {
				phones.add(address.HomePhone);
			}

			if (this.isCellPhone(address.WorkPhone) && !phones.contains(address.WorkPhone)) {
				phones.add(address.WorkPhone);
			}
		}

		List<Pair<String, String>> formattedPhones = new ArrayList<Pair<String, String>>();

		for (String phone : phones) {
			// Each pair holds the masked text for display and the raw number, which onProcess
			// sends.
			formattedPhones.add(new Pair<String, String>(Utility.maskPhone(phone), phone));
		}

		Utility.populateSpinner(view, R.id.phone_number, R.string.phone, formattedPhones);
	}

	/**
	 * True only for a non-empty number that begins with "(5". For example "(5xx) ..." passes,
	 * while "(2xx) ..." or a bare "5..." without the parenthesis does not.
	 */
	boolean isCellPhone(String phone) {
		if (phone != null && phone.length() > 0) {
			if (phone.startsWith("(5"))
				return true;
		}

		return false;
	}

	public void onProcess(final AlertDialog dialog) {
		Spinner phoneSpinner = (Spinner) view.findViewById(R.id.phone_number);
		String phoneNumber;

		if (phoneSpinner.getSelected() == null) {
			MessageFactory.showMandatory(R.string.mobile_phone);

			return;
		} else
			phoneNumber = ((Pair<String, String>) phoneSpinner.getSelected()).second;

		Sortie sortie = SharedData.getCurrent().getActiveSortie();

		XSoap xSoap = new XSoap();

		xSoap.requestAutoRenewalAuth(sortie.Code, phoneNumber, new XSoap.XSoapFeed() {
			@Override
			public void Succeeded(WebMethodResult result) {
				MessageFactory.show(result);

				if (!result.HasErrors) {
					// ReturnValue is cast to String, so a successful result must carry a string
					// code here.
					String code = (String) result.ReturnValue;

					onPositive(code);
				} else
					onNegative();
			}
		});
	}
}
