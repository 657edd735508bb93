/*
 * Lets the user create a follow-up sortie from an existing one. onStart asks the server through
 * XSoap for the devices tied to the sortie's code and fills the device spinner on the UI thread.
 * populate fills the sortie type spinner from the request-type parameters and sets the planned
 * date's minimum to now. The positive button is rewired when the dialog is shown, so onClick can
 * return and keep the dialog open while the device or the type is unset. Once both are chosen,
 * onClick passes the device value, date, type code and note to the OnFollowUpSortieListener and
 * dismisses. setSortie must come before onStart, which reads sortie.Code.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.OnFollowUpSortieListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DateControl;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.remote.stubs.NVP;
import com.telraren.remote.stubs.Sortie;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class FollowUpSortie extends DialogFragment implements DialogInterface.OnClickListener {

    View view = null;
	Sortie sortie = null;
	private OnFollowUpSortieListener onFollowUpSortieListener = null;
	/**
	 * Set in populate and filled later by the server callback in onStart.
	 */
	Spinner deviceSpinner=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// re-created by the system (rotation, process restore): the sortie and the listener are gone, so it closes
		DialogFragmentBase.closeIfRecreated(this, sortie);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Build the dialog and set up the button click handlers
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Get the layout inflater
		view = inflater.inflate(R.layout.dialog_followup_sortie, null);
		builder.setView(view).setMessage(R.string.action_followup_sortie)
				.setPositiveButton(R.string.action_assign_sortie, null)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		populate();
		final AlertDialog dialog = builder.create();
		// the positive button's own listener keeps the dialog open while a mandatory field is missing
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				// The buttons exist only once the dialog is shown, which is why the listener is
				// set in onShow.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Sends the click through the same DialogInterface handler, so the
						// validation and the dismiss live in one place.
						FollowUpSortie.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		});
		return dialog;
	}
	
   @Override
   public void onStart() {
	 super.onStart();
	 // onStart runs each time the fragment becomes started, so the device list is fetched again
	 // every time.
	 XSoap xs = new XSoap();
	 MessageFactory.showProgress(R.string.progress_processing);
	 xs.getDevicesToFollowUpSortie(sortie.Code, new XSoap.XSoapFeedRaw(){
		@SuppressWarnings("unchecked")
		@Override
		public void Succeeded(SoapObject o){
		  // A null response hides the progress and leaves the device spinner empty, so onClick
		  // will report the appliance as missing.
		  if (o == null) { 
			MessageFactory.hideProgress();
			return; 
		  }

		  final List<NVP> devices = Utility.getAll(o, NVP.class);
				MessageFactory.hideProgress();
				// The spinner is a view and is changed only on the UI thread, whichever thread
				// delivers the SOAP result.
				ActivityBroker.runOnUiThread(new Runnable(){
			     public void run(){
					deviceSpinner.setOnRenderListener(new Spinner.OnRenderListener(){
						public String onRender(Object o) {
							return ((NVP) o).Text;
						}});
					// The selection is reset before the new list goes in; onClick treats a null
					// selection as a missing device.
					deviceSpinner.setSelection(-1);
					deviceSpinner.setList(devices);
					deviceSpinner.setPrompt(getResources().getString(R.string.select_appliance));	
					// Skipped when no device came back, so the date field stays as populate left
					// it.
					if(devices.size()> 0) ((DateControl)view.findViewById(R.id.sortie_planned_time)).onClick(view);  //Do this to initialize the date on screen
				 }});
			 }});
		 }

	public void setSortie(Sortie sortie) {
		this.sortie = sortie;
	}

	void populate() {
		// populate runs from onCreateDialog, before onStart, so deviceSpinner is set by the time
		// the callback uses it.
		deviceSpinner = (Spinner) view.findViewById(R.id.device_spinner);
		// onClick takes the second element of the selected pair as the type code sent to the
		// listener.
		Utility.populateSpinner(view, R.id.sortie_type_spinner,
				R.string.sortie_type, ParameterManager.PRequestTypes, "Name", "Code");
		((DateControl) view.findViewById(R.id.sortie_planned_time)).setMinDate(Calendar.getInstance());
	}

	public void onClick(DialogInterface dialog, int which) {
		MessageFactory.showProgress(R.string.progress_processing);
		Spinner spinner = (Spinner) view
				.findViewById(R.id.sortie_type_spinner);
		String note = ((EditText) view.findViewById(R.id.sortie_note)).getText().toString();
		// getTime gives a Calendar, whose getTime gives the Date passed on.
		Date date = ((DateControl) view.findViewById(R.id.sortie_planned_time)).getTime().getTime();
		@SuppressWarnings("unchecked")
		Pair<String, String> selectedPair = (Pair<String, String>) spinner.getSelected();
		NVP originalTransaction = (NVP) deviceSpinner.getSelected();
		
		// The device is checked before the type, so with both missing only the appliance message
		// appears; returning keeps the dialog open.
		if (originalTransaction == null) {
			MessageFactory.showMandatory(R.string.appliance_type);
			return;
		}

		if (selectedPair == null) {
			MessageFactory.showMandatory(R.string.sortie_type);
			return;
		}
		
		
		if (originalTransaction != null && selectedPair != null) {
			String selectedTypeCode = selectedPair.second;
			if (this.onFollowUpSortieListener != null) {
				// The note can be an empty string. With no listener set, the dialog still closes
				// and nothing is reported.
				this.onFollowUpSortieListener.onFollowUpSortie(originalTransaction.Value, date,selectedTypeCode,note);
			}
		}
		// Needed because the rewired positive button no longer closes the dialog on its own.
		dialog.dismiss();
	}

	public void setOnFollowUpSortieListener(OnFollowUpSortieListener listener) {
		this.onFollowUpSortieListener = listener;
	}
}
