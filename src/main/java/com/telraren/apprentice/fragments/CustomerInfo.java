/*
 * Shows and edits a customer's personal details: name, birth date, birthplace city, three phone
 * numbers and email, taken from the located customer in SharedData. Its buttons forward update,
 * assign-sortie and reload requests to the host activity, and onAttach requires the host to
 * implement both listener interfaces. populateCustomer copies the widgets back into a Customer.
 * Phones are stored as one string matched against Utility.PHONE_PATTERN but edited as separate
 * area and number fields. setPhone splits them on display and getPhone joins them on read, and a
 * partial or malformed entry is recorded for hasInvalidPhone.
 */
package com.telraren.apprentice.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.OnAssignSortieListener;
import com.telraren.apprentice.interfaces.OnCustomerUpdateListener;
import com.telraren.core.DateControl;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.AddressUnit;
import com.telraren.remote.stubs.Customer;
import com.telraren.remote.stubs.CustomerAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class CustomerInfo extends Fragment {
	private OnCustomerUpdateListener onCustomerUpdateListener;
	private OnAssignSortieListener onAssignSortieListener;
	private View view;
	/**
	 * Cleared at the start of each populateCustomer call and set by getPhone. It therefore
	 * reflects only the most recent read of the three phone fields.
	 */
	private boolean hasInvalidPhone = false;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		final TableLayout layout = (TableLayout) inflater.inflate(
				R.layout.frg_customer, container, false);
		prepare(layout);
		return layout;
	}

	/**
	 * A host that lacks either interface fails here with a ClassCastException naming the missing
	 * one. The original cast exception is not chained.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		try {
			onCustomerUpdateListener = (OnCustomerUpdateListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCustomerUpdateListener");
		}

		try {
			onAssignSortieListener = (OnAssignSortieListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAssignSortieListener");
		}
	}

	private void prepare(final View v) {
		view = v;
		final Customer locatedCustomer = SharedData.getCurrent()
				.getLocatedCustomer();
		((EditText) v.findViewById(R.id.customer_name))
				.setText(locatedCustomer.FullName);
		((DateControl) v.findViewById(R.id.date_of_birth))
				.setTime(locatedCustomer.DateOfBirth);
		// The same city list serves as the place-of-birth choice here.
		final Spinner spinner = (Spinner) v.findViewById(R.id.city_spinner);

		this.populateCitySpinner(getActivity(), spinner, SharedData
				.getCurrent().getCities(), -1);

		// Without a birthplace the spinner keeps the -1 selection set by populateCitySpinner.
		if (locatedCustomer.PlaceOfBirthAddressUnit != null) {
			spinner.setSelection(SharedData.getCurrent().getCityIndex(
					locatedCustomer.PlaceOfBirthAddressUnit.ID));
		}

		// Phones and email are filled only when an Address exists. A null phone inside it leaves
		// its fields as inflated.
		if (locatedCustomer.Address != null) {
			this.setPhone(locatedCustomer.Address.HomePhone,
					R.id.home_phone_area, R.id.home_phone);
			this.setPhone(locatedCustomer.Address.WorkPhone,
					R.id.work_phone_area, R.id.work_phone);
			this.setPhone(locatedCustomer.Address.MobilePhone,
					R.id.mobile_phone_area, R.id.mobile_phone);
			((EditText) v.findViewById(R.id.customer_email))
					.setText(locatedCustomer.Address.Email);
		}

		((Button) v.findViewById(R.id.action_update))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (onCustomerUpdateListener != null) {
							onCustomerUpdateListener.onCustomerUpdate();
						}
					}
				});

		((Button) v.findViewById(R.id.action_assign))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (onAssignSortieListener != null) {
							onAssignSortieListener.onAssignSortie();
						}
					}
				});

		((Button) v.findViewById(R.id.action_sync))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (onCustomerUpdateListener != null) {
							onCustomerUpdateListener.onLoadActualData();
						}
					}
				});
	}

	private void populateCitySpinner(final Context context,
			final Spinner spinner, final List<AddressUnit> list,
			final int selection) {
		final ArrayAdapter<AddressUnit> adapter = new ArrayAdapter<AddressUnit>(
				context, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setList(list);
		spinner.setSelection(selection);
	}

	/**
	 * Overwrites name, birth date, birthplace and contact fields on customer. It creates an
	 * Address when missing, so the phone and email assignments cannot hit null.
	 */
	public void populateCustomer(final Customer customer) {
		customer.FullName = ((EditText) view.findViewById(R.id.customer_name))
				.getText().toString();
		customer.DateOfBirth = ((DateControl) view
				.findViewById(R.id.date_of_birth)).getTime().getTime();
		customer.PlaceOfBirthAddressUnit = (AddressUnit) ((Spinner) view
				.findViewById(R.id.city_spinner)).getSelected();

		if (customer.Address == null) {
			customer.Address = new CustomerAddress();
		}

		// The reset must come before the three getPhone calls, because each call may only set the
		// flag, never clear it.
		hasInvalidPhone = false;
		customer.Address.HomePhone = this.getPhone(R.id.home_phone_area,
				R.id.home_phone);
		customer.Address.WorkPhone = this.getPhone(R.id.work_phone_area,
				R.id.work_phone);
		customer.Address.MobilePhone = this.getPhone(R.id.mobile_phone_area,
				R.id.mobile_phone);

		customer.Address.Email = ((EditText) view
				.findViewById(R.id.customer_email)).getText().toString();
	}

	/**
	 * Joins the trimmed fields as "(area) number": area "212" and number "5550100" give "(212)
	 * 5550100". It returns that string only when the whole of it matches PHONE_PATTERN, and
	 * otherwise returns null.
	 */
	private String getPhone(final int areaControlId, final int codeControlId) {
		final EditText areaText = (EditText) view.findViewById(areaControlId);
		final EditText codeText = (EditText) view.findViewById(codeControlId);
		final String area = areaText.getText().toString().trim();
		final String code = codeText.getText().toString().trim();
		final String phone = "(" + area + ") " + code;
		// String.matches requires the entire string to match, unlike a find.
		if (phone.matches(Utility.PHONE_PATTERN.pattern())) {
			return phone;
		}
		// Two blank fields build "() ", which is treated as no phone. Only text in at least one
		// field makes a mismatch count as invalid.
		if (area.length() + code.length() > 0) {
			hasInvalidPhone = true;
		}
		return null;
	}

	public boolean hasInvalidPhone() {
		return hasInvalidPhone;
	}

	/**
	 * Reverses getPhone: group 1 of PHONE_PATTERN goes to the area field, and groups 2 and 3
	 * joined go to the number field. A phone that does not match, or a pattern without exactly
	 * three groups, leaves both fields unchanged.
	 */
	private void setPhone(final String phone, final int areaControlId,
			final int codeControlId) {
		if (phone == null) {
			return;
		}
		final EditText areaText = (EditText) view.findViewById(areaControlId);
		final EditText codeText = (EditText) view.findViewById(codeControlId);

		final Matcher matcher = Utility.PHONE_PATTERN.matcher(phone);
		if (matcher.matches()) {
			final List<String> list = new ArrayList<String>();
			// Group 0 is the whole match, so the list holds groupCount + 1 entries, and size 4
			// means three capture groups.
			for (int i = 0; i <= matcher.groupCount(); i++) {
				list.add(matcher.group(i));
			}
			if (list.size() == 4) {
				areaText.setText(list.get(1));
				// Group 3 is null when it did not take part in the match, and it is replaced with
				// "" so "null" is not shown.
				codeText.setText(list.get(2)
						+ (list.get(3) != null ? list.get(3) : ""));
			}
		}

	}
}
