/*
 * Asks whether the customer has an invoice for the sortie's appliance and, if so, its date. It
 * then sends the serial number, product code and invoice date through XSoap.changeDeviceInfo.
 * setData must run before the dialog is shown, because the OK handler reads sortie and appliance
 * directly. The server's reply is merged into the same Sortie object the caller passed in, and the
 * resulting appliance is handed to onPositive; Cancel goes to onNegative.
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
import android.widget.TextView;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.DateControl;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.Appliance;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

public class CompleteDeviceInfo extends DialogFragmentBase
{
	private CheckBox hasInvoiceCheckBox = null;
	private DateControl invoiceDate = null;
	/**
	 * Held by reference from the caller, so the updates made after a successful call are visible
	 * outside this dialog.
	 */
	private Sortie sortie = null;
	/**
	 * Points at sortie.Instance as it was when setData ran; replacing sortie.Instance later does
	 * not update this field.
	 */
	private Appliance appliance = null;
	private View view = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// re-created by the system (rotation, process restore): the sortie and the listener are gone, so it closes
		closeIfRecreated(this, sortie);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		view = inflater.inflate(R.layout.dialog_complete_device_info, null);

		// The null positive listener only creates the button. The real handler is attached on
		// show, so a click does not close the dialog by itself.
		builder.setView(view).setMessage(R.string.invoice_date).setPositiveButton(R.string.action_OK, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						CompleteDeviceInfo.this.onNegative();
					}
				});

		final TextView invoiceDateTextView = (TextView) view.findViewById(R.id.invoice_date_text);

		hasInvoiceCheckBox = (CheckBox) view.findViewById(R.id.customer_has_invoice);

		invoiceDate = (DateControl) view.findViewById(R.id.invoice_date);

		final Runnable stateChangeListener = new Runnable()
		{
			@Override
			public void run()
			{
				boolean visible = hasInvoiceCheckBox.isChecked();

				invoiceDateTextView.setVisibility(visible ? View.VISIBLE : View.GONE);

				invoiceDate.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		};

		hasInvoiceCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View cb)
			{
				stateChangeListener.run();
			}
		});

		// Run once so the date label and picker start hidden while the checkbox is unchecked,
		// instead of waiting for the first click.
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
					public void onClick(View view)
					{
						if (appliance != null)
						{
							// Cleared first so that an unchecked box sends no date, even if one
							// was set earlier.
							appliance.InvoiceDate = null;

							if (hasInvoiceCheckBox.isChecked())
							{
								appliance.InvoiceDate = Utility.toGMTDate(invoiceDate.getTime());
							}
						}

						XSoap soap = new XSoap();

						MessageFactory.showProgress(R.string.progress_processing);

						soap.changeDeviceInfo(sortie.Code, appliance.SerialNumber, appliance.Product.Code,
								appliance.InvoiceDate, new XSoap.XSoapFeed()
								{
									@Override
									public void Succeeded(WebMethodResult wmResult)
									{
										MessageFactory.show(wmResult);

										if (!wmResult.HasErrors)
										{
											// The reply may be a whole Sortie, whose appliance and
											// closing codes are copied in, or a bare Appliance,
											// which replaces the instance. Any other return value
											// leaves the sortie unchanged.
											Sortie singleSortie = wmResult.ReturnValue instanceof Sortie ? (Sortie) wmResult.ReturnValue : null;
											if (singleSortie != null)
											{
												sortie.Instance = singleSortie.Instance;
												sortie.AvailableClosingCodes = singleSortie.AvailableClosingCodes;
											}
											else if (wmResult.ReturnValue instanceof Appliance)
											{
												sortie.Instance = (Appliance) wmResult.ReturnValue;
											}

											// Reached only for an error-free reply; for errors the
											// message is shown and nothing here closes the dialog.
											CompleteDeviceInfo.this.onPositive(sortie.Instance);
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
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	public void setData(Sortie sortie)
	{
		this.sortie = sortie;
		appliance = sortie.Instance;
	}
}
