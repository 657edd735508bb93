/*
 * Shows the amount due for the active sortie and lets the user pick one of the server's applicable
 * discounts. The discount amount entered is capped by that discount's rate, and the discount ID
 * and amount go back through onPositive. onStart queries the server with a PayBox via
 * ensureCollection, keeps the returned PaymentConfirmation in pc and fills the views on the UI
 * thread. The text watcher, the picker and onProcess all read pc, so they depend on that reply.
 * After setPreventDoubleDiscounting, the stored payment transaction is reused, the picker is
 * hidden and the earlier discount is shown instead of being chosen again.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.OnOneOffClickListener;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.ContractSalesHelper;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.Discount;
import com.telraren.remote.stubs.PayBox;
import com.telraren.remote.stubs.PaymentConfirmation;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfirmPayment extends DialogFragmentBase
{
	private String coverage = null;
	/**
	 * Once set, onStart keeps the stored payment transaction instead of resetting it, and
	 * onProcess passes its discount values through unchanged.
	 */
	private boolean preventDoubleDiscounting = false;
	private TextView priceText = null;
	private TextView discountRights = null;
	private TextView discountedPriceText = null;
	private EditText discountAmount = null;
	private Spinner discountSpinner = null;
	OnOneOffClickListener singleClickListener;
	private View view = null;

	/**
	 * Set from the ensureCollection reply and null until that reply arrives.
	 */
	private PaymentConfirmation pc = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		view = inflater.inflate(R.layout.dialog_confirm_payment, null);

		// Not cancelable, and OK is the only button offered.
		builder.setView(view).setMessage(R.string.confirm_payment).setCancelable(false)
				.setPositiveButton(R.string.action_OK, null);

		discountRights = (TextView) view.findViewById(R.id.discount_rights);
		discountAmount = (EditText) view.findViewById(R.id.discount_amount);
		discountSpinner = (Spinner) view.findViewById(R.id.discount);
		priceText = (TextView) view.findViewById(R.id.price_text);
		discountedPriceText = (TextView) view.findViewById(R.id.discounted_price_text);

		discountAmount.setFilters(new InputFilter[] { new Utility().new DecimalDigitsInputFilter(6, 2) });

		discountAmount.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				try
				{
					// Recomputes the discounted price on every edit; for example, a total of 200
					// minus a typed 12.5 gives 187.5. If parsing fails or pc is still null, the
					// exception is swallowed and the previous text stays.
					double discountAmount = (float) Utility.getMoneyValue(s);
					double result = pc.TotalAmount - discountAmount;

					discountedPriceText.setText(Utility.toLocalCurrencyString(result));
				}
				catch (Exception e)
				{
				}
			}
		});

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface arg0)
			{
				Button process = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

				// Attached on show rather than through the builder, so a rejected discount can
				// return from onProcess without the dialog closing.
				singleClickListener = new OnOneOffClickListener()
				{
					@Override
					public void onOneClick(View view)
					{
						onProcess(dialog);
					}
				};

				process.setOnClickListener(singleClickListener);
			}
		});

		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		MessageFactory.showProgress(R.string.progress_query);

		final Sortie sortie = SharedData.getCurrent().getActiveSortie();

		// On a normal entry the old transaction is discarded and a fresh PayBox is started; in
		// prevent mode the PayBox already in SharedData is reused as it is.
		if (!preventDoubleDiscounting)
		{
			SharedData.getCurrent().resetPaymentTransaction();
		}

		PayBox pb = (!preventDoubleDiscounting) ? (new PayBox()) : SharedData.getCurrent().getPaymentTransaction();

		// Only contract coverage attaches the contract payments from ContractSalesHelper to the
		// request.
		if ("Contract".equals(coverage))
		{
			pb.ContractPays = ContractSalesHelper.getInstance().getContractPays();
		}

		if (!preventDoubleDiscounting)
		{
			SharedData.getCurrent().beginPaymentTransaction(pb);
		}

		(new XSoap()).ensureCollection(sortie, pb, new XSoap.XSoapFeed()
		{
			@Override
			public void Succeeded(WebMethodResult wmResult)
			{
				if (!wmResult.HasErrors)
				{
					MessageFactory.hideProgress();

					pc = (PaymentConfirmation) wmResult.ReturnValue;

					// Adds the earlier discount back to the total. A reply of 180 with
					// sortie.Discount 20 shows 200, and the prefilled 20 then makes the discounted
					// price read 180 again.
					if ("Service".equals(ConfirmPayment.this.coverage) && ConfirmPayment.this.preventDoubleDiscounting)
					{
						ConfirmPayment.this.pc.TotalAmount = ConfirmPayment.this.pc.TotalAmount + sortie.Discount;
					}

					ActivityBroker.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							renderDiscounts(pc.ApplicableDiscounts, sortie.Discount);
							priceText.setText(Utility.toLocalCurrencyString(pc.TotalAmount));

							String text = getResources().getString(R.string.personnel_discount_rights,
									pc.DiscountRights);

							discountRights.setText(text);

							view.findViewById(R.id.discount_rights_tr).setVisibility(View.VISIBLE);
						}
					});
				}
				else
				{
					MessageFactory.show(wmResult);
				}
			}
		});
	}

	public void setCoverage(String value)
	{
		this.coverage = value;
	}

	public void setPreventDoubleDiscounting()
	{
		this.preventDoubleDiscounting = true;
	}

	void renderDiscounts(final Discount[] applicableDiscounts, double previouslyIssuedDiscount)
	{
		discountAmount.setText("");

		// In prevent mode nothing can be chosen. A positive earlier discount is written into the
		// amount field, which also fires the text watcher and updates the discounted price.
		if (preventDoubleDiscounting)
		{
			view.findViewById(R.id.select_discount).setVisibility(View.GONE);

			if (previouslyIssuedDiscount > 0)
			{
				discountAmount.setText(Double.toString(previouslyIssuedDiscount));
			}

			return;
		}

		// With no applicable discounts, both the picker and the amount entry are hidden. onProcess
		// then finds no selection and an empty amount, which it treats as 0.
		if (applicableDiscounts == null || applicableDiscounts.length <= 0)
		{
			view.findViewById(R.id.select_discount).setVisibility(View.GONE);
			view.findViewById(R.id.enter_discount).setVisibility(View.GONE);

			return;
		}

		List<Discount> list = new ArrayList<Discount>(Arrays.asList(applicableDiscounts));

		// A "don't apply" entry goes first so the user can decline a discount.
		list.add(0, Discount.getEmpty(getResources().getString(R.string.dont_apply_discount)));

		discountSpinner.setOnRenderListener(new Spinner.OnRenderListener()
		{
			@Override
			public String onRender(Object source)
			{
				Discount discount = (Discount) source;

				return discount.Text;
			}
		});

		discountSpinner.setSelection(-1);
		discountSpinner.setList(list);
		discountSpinner.setPrompt(getResources().getString(R.string.discount));

		discountSpinner.setOnChangedListener(new Spinner.OnChangedListener()
		{
			@Override
			public void onChange(Object source)
			{
				Discount discount = (Discount) source;
				// Prefills the largest allowed amount: the total times MaxRate, rounded to 2
				// places (for example, 200 × 0.15 = 30.0). Choosing an entry with a null ID
				// empties the field and disables it.
				double amount = Utility.round(ConfirmPayment.this.pc.TotalAmount * discount.MaxRate, 2);

				discountAmount.setText(Double.toString(amount));
				discountAmount.setEnabled(discount.ID != null);

				if (discount.ID == null)
				{
					discountAmount.setText("");
				}
			}
		});
	}

	public void onProcess(AlertDialog dialog)
	{
		PayBox pb = SharedData.getCurrent().getPaymentTransaction();

		if (!preventDoubleDiscounting)
		{
			// Null when nothing has been selected.
			Discount discount = (Discount) discountSpinner.getSelected();

			if (discount != null && discount.ID != null && discount.ID.length() > 0)
			{
				pb.DiscountID = discount.ID;
			}

			String discountText = discountAmount.getText().toString();
			int discountAmountLength = discountText.length();
			// An empty field counts as no discount.
			double amountPresented = (discountAmountLength > 0) ? Double.parseDouble(discountText) : 0;

			if (amountPresented > 0)
			{
				// The cap is the total times the selected MaxRate; with no selection it is 0, so
				// any positive amount is refused. For example, with a total of 200 and MaxRate
				// 0.1, entering 25 resets the field to 20.0, shows the warning and keeps the
				// dialog open.
				double amountAllowed = (discount != null) ? Utility.round(this.pc.TotalAmount * discount.MaxRate, 2)
						: 0;

				if (amountPresented > amountAllowed)
				{
					discountAmount.setText(Double.toString(amountAllowed));

					MessageFactory.showError(
							String.format(getString(R.string.max_discount_warning), Utility.toLocalCurrencyString(amountAllowed)));

					return;
				}
			}

			pb.DiscountAmount = amountPresented;
		}

		// The values are read back from the PayBox, so in prevent mode they are whatever the
		// stored transaction already holds.
		onPositive(new Object[] { pb.DiscountID, pb.DiscountAmount });
	}
}
