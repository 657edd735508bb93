/*
 * Asks for a cargo number, or for confirmation that there is none, then creates a return order
 * through XSoap.createReturnOrder for the date interval set earlier. setDateInterval must be
 * called before OK is pressed; otherwise both dates are sent as null. The server message is always
 * shown, and only an error-free reply passes its return value to onPositive.
 */
package com.telraren.apprentice.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.Date;

public class CreateReturnOrder extends DialogFragmentBase
{
	private EditText cargoNumber = null;
	private CheckBox noCargoCheckBox = null;
	private Date startDate = null;
	private Date endDate = null;
	private View view = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		view = inflater.inflate(R.layout.dialog_create_return_order, null);

		// Not cancelable and with only an OK button. The OK handler is replaced on show, so a
		// click does not close the dialog by itself.
		builder.setView(view).setMessage(R.string.return_order).setCancelable(false)
				.setPositiveButton(R.string.action_OK, null);

		cargoNumber = (EditText) view.findViewById(R.id.cargo_number);
		noCargoCheckBox = (CheckBox) view.findViewById(R.id.no_cargo);

		final Runnable stateChangeListener = new Runnable()
		{
			@Override
			public void run()
			{
				boolean hasCargo = !noCargoCheckBox.isChecked();

				// Checking "no cargo" disables the number field rather than hiding it, and
				// onProcess then ignores the field's content.
				cargoNumber.setEnabled(hasCargo);
			}
		};

		noCargoCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View cb)
			{
				stateChangeListener.run();
			}
		});

		// Applied once so the field starts in step with the checkbox.
		stateChangeListener.run();

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface arg0)
			{
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						CreateReturnOrder.this.onProcess(dialog);
					}
				});
			}
		});

		return dialog;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	public void setDateInterval(Date start, Date end)
	{
		startDate = start;
		endDate = end;
	}

	public void onProcess(AlertDialog dialog)
	{
		// A checked box sends null as the cargo. An unchecked box with an empty field sends an
		// empty string.
		String cargo = noCargoCheckBox.isChecked() ? null : cargoNumber.getText().toString();

		MessageFactory.showProgress(R.string.progress_processing);

		(new XSoap()).createReturnOrder(startDate, endDate, cargo, new XSoap.XSoapFeed()
		{
			@Override
			public void Succeeded(WebMethodResult wmResult)
			{
				MessageFactory.show(wmResult);

				if (!wmResult.HasErrors)
				{
					CreateReturnOrder.this.onPositive(wmResult.ReturnValue);
				}
			}
		});
	}
}
