/*
 * Edits the header of the last invoice in SharedData: code, date, title, tax data, address and a
 * city and county chosen from spinners. City and county lists come from SOAP calls in bindData,
 * which waits for the reply before filling the spinner and selecting the entry with the wanted ID.
 * Changing the city reloads the counties under that city. getUpdatedInvoice builds a new Invoice
 * from the current field values, so prepare must have set view and the spinners before it is
 * called.
 */
package com.telraren.apprentice.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.R;
import com.telraren.core.DateControl;
import com.telraren.core.Spinner;
import com.telraren.core.XSoap;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.AddressUnit;
import com.telraren.remote.stubs.Invoice;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

public class InvoiceHeader extends Fragment {
	
	/**
	 * Root of the inflated layout, kept so getUpdatedInvoice can read the fields later.
	 */
	private View view = null;
	
	private Spinner citySpinner = null;	
	private Spinner countySpinner = null;
	
	/**
	 * For the county spinner it reloads the children of the first entry's parent and selects that
	 * entry's ID; for any other view it reloads the city list with nothing to select.
	 */
	private View.OnClickListener spinnerOnClick =  new View.OnClickListener() {

		public void onClick(View v) {
			int spinnerID = -1;

			// Only the county spinner maps to type 0; every other view keeps -1 and is loaded as
			// the city list.
			if (v == countySpinner) {
				spinnerID = 0;
			}
			
			if (spinnerID == 0) {
				Spinner spin = (Spinner) v;
				AddressUnit selected = (AddressUnit) spin.getItemAtPosition(0);

				bindData(spin, spinnerID, selected.ParentID, selected.ID);
			} else {
				bindData((Spinner) v, spinnerID, null, null);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(container == null){
			return null;
		}
		
		final ScrollView rootView = (ScrollView)inflater.inflate(R.layout.frg_invoice_header, container, false);
		
		this.prepare(rootView);
		
		return rootView;
	}
	
	private void ensureSpinners(View root)
	{
		citySpinner = (Spinner)root.findViewById(R.id.city_spinner);
		countySpinner = (Spinner)root.findViewById(R.id.county_spinner);
	}
	
	private void prepare(View root){
		this.view = root;
		ensureSpinners(root);
		
		// Each field is filled from the stored invoice before the spinners are bound.
		Invoice invoice = SharedData.getCurrent().getLastInvoice();
		
		((EditText)root.findViewById(R.id.invoice_code)).setText(invoice.Code);
		((DateControl)(root.findViewById(R.id.date))).setTime(invoice.Date);
		((EditText)root.findViewById(R.id.title)).setText(invoice.Title);		
		((EditText)root.findViewById(R.id.tax_office)).setText(invoice.TaxOffice);
		((EditText)root.findViewById(R.id.tax_number)).setText(invoice.TaxNumber);		
		((EditText)root.findViewById(R.id.address_line1)).setText(invoice.AddressLine1);
		((EditText)root.findViewById(R.id.address_line2)).setText(invoice.AddressLine2);
		((EditText)root.findViewById(R.id.zip_code)).setText(invoice.ZipCode);
		
		// The city list loads first with the invoice's city selected, then the counties under that
		// city with the invoice's county selected; each bindData call waits for its reply, so the
		// two requests run one after the other.
		bindData(citySpinner, -1, null, invoice.CityID);
		bindData(countySpinner, 0, invoice.CityID, invoice.CountyId);
		
		citySpinner.setOnChangedListener(new Spinner.OnChangedListener() {
			
			@Override
			public void onChange(Object origin) {
				AddressUnit city = (AddressUnit) origin;
				// The county list is reloaded under the chosen city's ID.
				bindData(countySpinner, 0, city.ID, "");
			}
		});
	}
	
	/**
	 * Returns a new Invoice built only from the on-screen fields and spinner selections; other
	 * fields of the stored invoice are not copied over.
	 */
	public Invoice getUpdatedInvoice(){
		Invoice srcInvoice = SharedData.getCurrent().getLastInvoice();
		
		Invoice invoice = new Invoice();
		
		invoice.Date = ((DateControl)view.findViewById(R.id.date)).getTime().getTime();
		invoice.Code = ((EditText)view.findViewById(R.id.invoice_code)).getText().toString();
		invoice.Title = ((EditText)view.findViewById(R.id.title)).getText().toString();
		invoice.TaxOffice = ((EditText)view.findViewById(R.id.tax_office)).getText().toString();
		invoice.TaxNumber = ((EditText)view.findViewById(R.id.tax_number)).getText().toString();
		invoice.AddressLine1 = ((EditText)view.findViewById(R.id.address_line1)).getText().toString();
		invoice.AddressLine2 = ((EditText)view.findViewById(R.id.address_line2)).getText().toString();
		invoice.ZipCode = ((EditText)view.findViewById(R.id.zip_code)).getText().toString();
		// City and county IDs come from the AddressUnit selected in each spinner.
		invoice.CityID = ((AddressUnit)citySpinner.getSelected()).ID;
		invoice.CountyId = ((AddressUnit)countySpinner.getSelected()).ID;
		
		return invoice;
	}
	
	private void populateSpinner(Context context, Spinner spn, AddressUnit[] data, boolean clickable, int selectedIndex) {
		ArrayAdapter<AddressUnit> adapter = new ArrayAdapter<AddressUnit>(context, android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The spinner takes the array as a list and selects selectedIndex, which is -1 when no ID
		// matched.
		spn.setList(Arrays.asList(data));
		spn.setSelection(selectedIndex);
		
		if (clickable) {
			spn.setOnClickListener(this.spinnerOnClick);
		} else {
			spn.setOnClickListener(null);
		}
	}
	
	private void bindData(final Spinner s, final int typeNumber, final String parentId, final String selectedId) {
		final ArrayList<Integer> dataBinding = new ArrayList<Integer>();
		final ArrayList<AddressUnit> units = new ArrayList<AddressUnit>();

		XSoap.XSoapFeedRaw feedBack = new XSoap.XSoapFeedRaw() {

			public void Succeeded(SoapObject result) {
				// The index stays -1 when the reply is null or no unit's ID equals selectedId; if
				// several match, the last one wins.
				int index = -1;

				if(result != null){
					for (int i = 0; i < result.getPropertyCount(); i++) {
						AddressUnit current = new AddressUnit((SoapObject) result.getProperty(i));
	
						units.add(current);
	
						if (current.ID.equals(selectedId)) {
							index = i;
						}
	
					}
				}

				// units is filled before the index is added, so once the size becomes non-zero the
				// waiting loop can read both.
				dataBinding.add(index);
			}
		};

		XSoap soap = new XSoap();
		// Type 0 asks for the children of parentId (counties of a city); any other type requests
		// the full city list and ignores parentId.
		if (typeNumber == 0) {
			soap.getChildrenOf(typeNumber, parentId, feedBack);
		} else {
			soap.getCities(feedBack);
		}

		// blocks until the service callback has delivered the selected index
		while (dataBinding.size() == 0) {
			try {
				// Polls once per second, so the spinner fills up to about a second after the
				// reply; an interrupt is swallowed and waiting continues.
				java.lang.Thread.sleep(1000);
			} catch (Exception ex) {
			}
		}

		AddressUnit[] dataSource = units.toArray(new AddressUnit[units.size()]);

		// Example: a reply of three cities where the second has the invoice's CityID gives index
		// 1, so the spinner shows three entries with the second selected.
		populateSpinner(getActivity(), s, dataSource, false, dataBinding.get(0));
	}
}
