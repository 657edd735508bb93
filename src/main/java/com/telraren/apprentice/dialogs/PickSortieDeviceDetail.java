/*
 * Collects the activation reason, former brand and heating type for a sortie device in a dialog,
 * then hands a filled SortieDeviceDetail to onPositive. setData decides which of the two pickers
 * appear. onCreateDialog builds the view, calls populate to fill or hide the rows, and wires the
 * OK button to onProcess once the dialog is shown. onProcess reads the same view and flags, and
 * returns early with a mandatory-field message when a shown picker or the former brand is left
 * empty.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.data.ParameterManager;
import com.telraren.remote.stubs.SortieDeviceDetail;

public class PickSortieDeviceDetail extends DialogFragmentBase {

	AlertDialog dialog;
	View view;
	/**
	 * Both default to false. setData must run before onCreateDialog, because populate and
	 * onProcess read them; with both false, both rows are hidden and an empty detail is submitted.
	 */
	boolean pickActivationReason, pickHeatingType;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_pick_sortie_detail, null);
		// The null OK listener is replaced in onShow, which stops AlertDialog from dismissing on
		// OK by itself, so a failed check in onProcess leaves the dialog open.
		builder.setView(view)
				.setMessage(R.string.action_pick_sortie_detail)
				.setPositiveButton(R.string.action_OK, null)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onNegative();
							}
						});

		dialog = builder.create();

		populate();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onProcess(dialog);
					}
				});
			}
		});

		return dialog;
	}

	public void setData(boolean pickActivationReason, boolean pickHeatingType) {
		this.pickActivationReason = pickActivationReason;
		this.pickHeatingType = pickHeatingType;
	}

	void populate() {
		if (pickActivationReason) {
			Utility.populateSpinner(view, R.id.activation_reason_spinner, R.string.activation_reason,
					ParameterManager.PActivationReasons, "Name", "Code");

			Spinner spinner = (Spinner) view.findViewById(R.id.activation_reason_spinner);

			spinner.setOnChangedListener(new Spinner.OnChangedListener() {
				@Override
				public void onChange(Object object) {
					Pair<String, String> item = (Pair<String, String>) object;

					// The second element of the pair is the code. Choosing the entry whose code is
					// DeviceChange shows the former brand row; any other choice, or none, hides
					// it.
					final boolean isDeviceChange = item != null && item.second.equals("DeviceChange");

					view.findViewById(R.id.former_brand_tr)
							.setVisibility(isDeviceChange ? View.VISIBLE : View.GONE);
				}
			});
		} else
			view.findViewById(R.id.activation_reason_tr).setVisibility(View.GONE);

		if (pickHeatingType)
			Utility.populateSpinner(view, R.id.heating_type_spinner, R.string.heating_type,
					ParameterManager.PHeatingTypes, "Name", "Code");
		else
			view.findViewById(R.id.heating_type_tr).setVisibility(View.GONE);
	}

	void onProcess(DialogInterface dialog) {

		MessageFactory.showProgress(R.string.progress_processing);

		SortieDeviceDetail detail = new SortieDeviceDetail();

		Spinner activationReasonSpinner = (Spinner) view.findViewById(R.id.activation_reason_spinner);
		Spinner heatingTypeSpinner = (Spinner) view.findViewById(R.id.heating_type_spinner);
		// Read even when no activation reason is asked for, but stored on the detail only when the
		// chosen reason is DeviceChange.
		String formerBrand = ((EditText) view.findViewById(R.id.former_brand)).getText().toString();

		if (pickActivationReason) {
			Pair<String, String> activationReason = (Pair<String, String>) activationReasonSpinner.getSelected();

			if (activationReason == null) {
				MessageFactory.showMandatory(R.string.activation_reason);

				return;
			}

			detail.ActivationReason = activationReason.second;

			// Former brand is mandatory only for DeviceChange; for other reasons FormerBrand stays
			// unset even if text was typed.
			if (detail.ActivationReason != null && detail.ActivationReason.equals("DeviceChange")) {
				if (formerBrand == null || formerBrand.length() == 0) {
					MessageFactory.showMandatory(R.string.former_brand);

					return;
				}

				detail.FormerBrand = formerBrand;
			}
		}

		if (pickHeatingType) {
			Pair<String, String> heatingType = (Pair<String, String>) heatingTypeSpinner.getSelected();

			if (heatingType == null) {
				MessageFactory.showMandatory(R.string.heating_type);

				return;
			}

			detail.HeatingType = heatingType.second;
		}

		onPositive(detail);
	}
}
