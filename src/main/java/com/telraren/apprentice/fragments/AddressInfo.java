/*
 * Shows the located customer's address from SharedData and later copies the edited values back
 * into a Customer. prepare runs inside onCreateView. It stores the inflated view, fills the city
 * spinner, and preselects city and county when the customer has them. It also reloads the county
 * list whenever the city changes. populateCustomer reads its widgets from that stored view, so it
 * only works after onCreateView has built a layout.
 */
package com.telraren.apprentice.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.R;
import com.telraren.core.Spinner;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.AddressUnit;
import com.telraren.remote.stubs.Customer;

import java.util.List;

public class AddressInfo extends Fragment {
	/**
	 * Set by prepare. It stays null when onCreateView returned early, and populateCustomer would
	 * then fail on it.
	 */
	private View view;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// With no parent there is nothing to attach to, so no layout is built and prepare is
		// skipped.
		if (container == null) {
			return null;
		}
		final TableLayout layout = (TableLayout) inflater.inflate(
				R.layout.frg_customer_address, container, false);
		prepare(layout);
		return layout;
	}

	private void prepare(final View v) {
		view = v;
		// The located customer is dereferenced below without a null check, so SharedData must
		// already hold one.
		final Customer locatedCustomer = SharedData.getCurrent()
				.getLocatedCustomer();

		final Spinner spinner = (Spinner) v.findViewById(R.id.city_spinner);
		final Spinner countySpinner = (Spinner) v
				.findViewById(R.id.county_spinner);

		final Context context = v.getContext();

		// Every city is listed first with selection -1, and the customer's city is selected
		// afterwards if known.
		this.populateSpinner(context, spinner, SharedData.getCurrent()
				.getCities(), -1);

		if (locatedCustomer.Address != null) {
			final AddressUnit cityUnit = locatedCustomer.Address.CityAddressUnit;
			if (cityUnit != null) {
				spinner.setSelection(SharedData.getCurrent().getCityIndex(
						cityUnit.ID));

				// The county list is only filled when a city is known; otherwise it stays empty
				// until the city listener fires.
				final List<AddressUnit> countiesOf = SharedData.getCurrent()
						.getCountiesOf(cityUnit.ID);
				this.populateSpinner(context, countySpinner, countiesOf, -1);

				final AddressUnit countyUnit = locatedCustomer.Address.CountyAddressUnit;
				if (countyUnit != null) {
					// indexOf uses AddressUnit.equals, so a county absent from countiesOf gives
					// -1, the same value populateSpinner passes as its initial selection.
					countySpinner.setSelection(countiesOf.indexOf(countyUnit));
				}
			}
			((EditText) v.findViewById(R.id.address_line1))
					.setText(locatedCustomer.Address.AddressLine1);
			((EditText) v.findViewById(R.id.address_line2))
					.setText(locatedCustomer.Address.AddressLine2);
		}

		// Each city change replaces the county list with that city's counties and resets its
		// selection to -1.
		spinner.setOnChangedListener(new Spinner.OnChangedListener() {
			@Override
			public void onChange(final Object currentItem) {
				final AddressUnit unit = (AddressUnit) currentItem;
				populateSpinner(getActivity(), countySpinner,
						SharedData.getCurrent().getCountiesOf(unit.ID), -1);
			}
		});
	}

	private void populateSpinner(final Context context, final Spinner spinner,
			final List<AddressUnit> list, final int selection) {
		final ArrayAdapter<AddressUnit> adapter = new ArrayAdapter<AddressUnit>(context,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The selection is applied after the new list, so the index refers to the new items.
		spinner.setList(list);
		spinner.setSelection(selection);
	}

	/**
	 * Overwrites city, county, both address lines and zip code in customer.Address; unlike
	 * CustomerInfo.populateCustomer, it does not create Address, so the caller must supply one.
	 */
	public void populateCustomer(final Customer customer) {
		customer.Address.CityAddressUnit = (AddressUnit) ((Spinner) view
				.findViewById(R.id.city_spinner)).getSelected();
		customer.Address.CountyAddressUnit = (AddressUnit) ((Spinner) view
				.findViewById(R.id.county_spinner)).getSelected();
		customer.Address.AddressLine1 = ((EditText) view
				.findViewById(R.id.address_line1)).getText().toString();
		customer.Address.AddressLine2 = ((EditText) view
				.findViewById(R.id.address_line2)).getText().toString();
		customer.Address.ZipCode = ((EditText) view.findViewById(R.id.zip_code))
				.getText().toString();
	}
}
