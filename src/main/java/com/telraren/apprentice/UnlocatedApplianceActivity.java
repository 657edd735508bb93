/*
 * Shows the active manual sortie from SharedData and lets the user check a serial number or change
 * the planned time. queryAppliance sends the serial and sortie code: a Customer result opens
 * CustomerUsageActivity, and a Sortie result becomes the active sortie and opens
 * CompleteServiceActivity unless invoicing is required. onTimeSet sends a new planned time to the
 * server and updates the local copy only on success. The active manual sortie must be set before
 * launch, as ShowServicesActivity does on item click.
 */
package com.telraren.apprentice;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.FragmentActivityBase;
import com.telraren.core.PhoneControl;
import com.telraren.core.TimeControl;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.Customer;
import com.telraren.remote.stubs.ManualSortie;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.Calendar;
import java.util.Date;

public class UnlocatedApplianceActivity	extends FragmentActivityBase
	implements TimePickerDialog.OnTimeSetListener {
	
	/**
	 * Set in populate and read by queryAppliance when the user asks for a lookup.
	 */
	private EditText serial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlocated_appliance);
		
		// populate fills the screen from the active manual sortie and registers this activity as
		// the planned-time listener.
		populate();
	}
	
	private void populate () {
		ManualSortie manualSortie=SharedData.getCurrent().getActiveManualSortie();
		((TextView)findViewById(R.id.sortie_code)).setText(manualSortie.Code);
		((TimeControl)findViewById(R.id.sortie_planned_time)).setTime(manualSortie.PlannedStartDateTime);
		((TimeControl)findViewById(R.id.sortie_planned_time)).setOnTimeSetListener(this);
		((TextView)findViewById(R.id.customer_name)).setText(manualSortie.CustomerFullName);
		((PhoneControl)findViewById(R.id.home_phone)).setText(manualSortie.CustomerHomePhone);
		((PhoneControl)findViewById(R.id.mobile_phone)).setText(manualSortie.CustomerMobilePhone);
		((TextView)findViewById(R.id.address)).setText(manualSortie.CustomerAddress);
		((TextView)findViewById(R.id.sortie_defect_note)).setText(manualSortie.Note);
		serial=(EditText)findViewById(R.id.serial_num);
	}

	// query appliance to test the serial number
	public void queryAppliance(View view) {
		XSoap xsoap=new XSoap();
		final ManualSortie sortie=SharedData.getCurrent().getActiveManualSortie();
		MessageFactory.showProgress(R.string.progress_query);
		
		final UnlocatedApplianceActivity self=this;
		// The serial is captured now, so the value stored and passed on matches the one sent even
		// if the field is edited meanwhile.
		final String serialNumber=serial.getText().toString();
		
		xsoap.queryAppliance(serialNumber, sortie.Code, new XSoap.XSoapFeed(){
			@Override
			public void Succeeded(WebMethodResult result) {
				if (!result.HasErrors) {
					// Only Customer and Sortie return values are acted on; the located customer
					// and serial go to SharedData before CustomerUsageActivity starts.
					if (result.ReturnValue instanceof Customer) {
						SharedData.getCurrent().setLocatedAppliance((Customer)result.ReturnValue, serialNumber);
						Intent intent = new Intent(self, CustomerUsageActivity.class);
						intent.putExtra(CustomerUsageActivity.XT_SERIAL_NUMBER, serialNumber);
						MessageFactory.hideProgress();
						startActivity(intent);
					} else if (result.ReturnValue instanceof Sortie){
						Sortie sortie =(Sortie) result.ReturnValue;
						// The returned sortie is made active before the invoicing check runs.
						SharedData.getCurrent().setActiveSortie(sortie);
						
						//PREVENT INVOICING REQUIRED
						if (SharedData.getCurrent().isInvoicingRequired(null)) {
							MessageFactory.showError(R.string.invoicing_required);
							return;
						}
						
						Intent intent = new Intent(self, CompleteServiceActivity.class);
						MessageFactory.hideProgress();
						startActivity(intent);
					}
				} else { 
					MessageFactory.show(result);
				}
			}
		});
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		final ManualSortie manualSortie=SharedData.getCurrent().getActiveManualSortie();
		final Calendar cal=Calendar.getInstance();

		cal.setTime(manualSortie.PlannedStartDateTime);
		// Picking the same hour and minute as the current plan sends nothing.
		if ((cal.get(Calendar.HOUR_OF_DAY)==hourOfDay) && (cal.get(Calendar.MINUTE)==minute)) return;
		
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		
		// Only hour and minute change, so picking 14:30 for a sortie planned at 09:00 keeps its
		// date. The value is sent as GMT.
		Date date=Utility.toGMTDateTime(cal);
		MessageFactory.showProgress(R.string.progress_processing);
		new XSoap().updateManualSortiePlannedTime(manualSortie.Code, date, new XSoap.XSoapFeed() {
			@Override
			public void Succeeded(WebMethodResult result) {
				if (!result.HasErrors) {
					// The local planned time changes only when the server reports no errors; the
					// result message is shown either way.
					manualSortie.PlannedStartDateTime=cal.getTime();
				}
				MessageFactory.show(result);
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setMenuItemVisibility(menu, R.id.mac_call_me, false);
		setMenuItemVisibility(menu, R.id.mac_z_report, true);
		setMenuItemVisibility(menu, R.id.mac_last_return_report, true);
		return true;
	}
}
