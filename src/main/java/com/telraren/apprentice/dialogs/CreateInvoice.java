/*
 * Collects the details for the pending invoice held in AppData and issues it through
 * XSoap.issueInvoice. For e-bill customers the user enters a note. Otherwise a paper invoice
 * number of one letter and six digits is required and checked before any request is made. On
 * success the returned Invoice is stored in SharedData and InvoiceActivity is opened for the
 * sortie; on failure the server message is shown.
 */
package com.telraren.apprentice.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.InvoiceActivity;
import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.XSoap;
import com.telraren.data.AppData;
import com.telraren.data.PendingInvoice;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.Invoice;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.HashMap;
import java.util.regex.Pattern;

public class CreateInvoice extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Captured in onAttach and used later in the request callback to start InvoiceActivity.
	 */
	private Activity activity = null;
	private View view = null;
	/**
	 * One letter followed by exactly six digits: "A123456" passes, while "AB12345" and "A12345"
	 * fail.
	 */
	private static final Pattern sPattern = Pattern.compile("^[a-zA-Z][0-9]{6}$");

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		view = inflater.inflate(R.layout.dialog_create_invoice, null);

		builder.setView(view).setMessage(R.string.create_invoice).setPositiveButton(R.string.action_OK, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});

		TextView customerName = (TextView) view.findViewById(R.id.customer_name);
		final CheckBox eBillObligantCheckBox = (CheckBox) view.findViewById(R.id.e_bill_obligant);
		final EditText eBillNote = (EditText) view.findViewById(R.id.e_bill_note);
		final EditText invoiceCode = (EditText) view.findViewById(R.id.invoice_code);

		final Runnable stateChangeListener = new Runnable()
		{
			@Override
			public void run()
			{
				boolean visible = eBillObligantCheckBox.isChecked();

				eBillNote.setVisibility(visible ? View.VISIBLE : View.GONE);
				// The two inputs are exclusive: e-bill shows the note and hides the invoice
				// number, and paper does the opposite.
				invoiceCode.setVisibility(visible ? View.GONE : View.VISIBLE);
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

		PendingInvoice pi = AppData.getPendingInvoice();

		customerName.setText(pi.Customer);

		// An e-bill pending invoice forces the checkbox on and locks it, so such a customer cannot
		// be switched to paper.
		if (pi.eBill)
		{
			eBillObligantCheckBox.setChecked(true);
			eBillObligantCheckBox.setEnabled(false);
		}
		else
		{
			eBillObligantCheckBox.setEnabled(true);
		}

		// Applied once so the initial checkbox state decides which input is visible.
		stateChangeListener.run();

		final AlertDialog dialog = builder.create();

		// the positive button's own listener keeps the dialog open while the invoice number is missing or wrong
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CreateInvoice.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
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

		this.activity = activity;
	}

	public void onCheckboxClicked(View view)
	{

	}

	/**
	 * Called from the positive button's handler with BUTTON_POSITIVE; the which argument is not
	 * consulted. Validation applies only to paper invoices, and e-bill requests still send
	 * whatever the hidden invoice field holds.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		CheckBox eBillObligantCheckBox = (CheckBox) view.findViewById(R.id.e_bill_obligant);
		boolean isEBillObligant = eBillObligantCheckBox.isChecked();
		EditText invoiceCode = (EditText) view.findViewById(R.id.invoice_code);
		String invoiceNumber = invoiceCode.getText().toString();

		if (!isEBillObligant)
		{
			if (invoiceNumber.length() == 0)
			{
				MessageFactory.showMandatory(R.string.invoice_code);

				return;
			}
			else if (!sPattern.matcher(invoiceNumber).matches())
			{
				MessageFactory.showMandatory(R.string.invalid_invoice_number);

				return;
			}
		}

		EditText eBillNote = (EditText) view.findViewById(R.id.e_bill_note);
		String note = eBillNote.getText().toString();
		final PendingInvoice pi = AppData.getPendingInvoice();

		MessageFactory.showProgress(R.string.progress_processing);

		XSoap soap = new XSoap();
		HashMap<String, Class<?>> outValues = new HashMap<String, Class<?>>();

		// Declares the out value named "proxy" with type Invoice; the callback reads it back under
		// the same key.
		outValues.put("proxy", Invoice.class);
		soap.issueInvoice(isEBillObligant, note, invoiceNumber, pi.SortieCode, outValues,
				new XSoap.XSoapFeedWithOut()
				{
					@Override
					public void Succeeded(WebMethodResult wmResult, HashMap<String, Object> outValues)
					{
						if (!wmResult.HasErrors)
						{
							Invoice invoice = (Invoice) outValues.get("proxy");

							SharedData.getCurrent().setLastInvoice(invoice);

							Intent intent = new Intent(activity, InvoiceActivity.class);

							intent.putExtra("sortieCode", pi.SortieCode);

							activity.startActivity(intent);
						}
						else
						{
							MessageFactory.show(wmResult);

							Object result = wmResult.ReturnValue;

							// When the return value is "-1", the pending invoice is cleared from
							// AppData; other failures keep it.
							if (result != null && result.equals("-1"))
							{
								AppData.clearPendingInvoice();
							}
						}
					}
				});
		// The dialog closes as soon as the request is sent, before any reply arrives. The callback
		// therefore uses the activity field rather than this dialog.
		dialog.dismiss();
	}
}
