/*
 * Records when, and with what gauge reading, a drive to the given sortie starts, and which
 * remaining customer comes next, then reports the choice to an OnSortieStartOffListener. setSortie
 * must be called before creation, since onCreate and onCreateDialog read the sortie. When the
 * sortie has no flexible times, the date and time controls are disabled, and updateTime refreshes
 * them with the current time every second from onResume until onDismiss clears the handler.
 * process writes the start time and gauge values onto the sortie, checks the next-customer choice
 * and dismisses the dialog.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.OnSortieStartOffListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DateControl;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Spinner;
import com.telraren.core.TimeControl;
import com.telraren.core.Utility;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.Sortie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StartOff extends DialogFragment {

	private OnSortieStartOffListener onSortieStartOffListener;
	private Sortie sortie = null;
	private View view = null;

	/**
	 * Main-looper handler that reposts updateTime every 1000 ms; removeCallbacksAndMessages(null)
	 * in onDismiss ends the loop.
	 */
	Handler timeHandler = new Handler(Looper.getMainLooper());
	Runnable updateTime = new Runnable() {
		@Override
		public void run() {
			ActivityBroker.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Calendar now = Calendar.getInstance();

						DateControl dateControl = (DateControl) view.findViewById(R.id.drive_start_date);
						TimeControl timeControl = (TimeControl) view.findViewById(R.id.drive_start_time);

						dateControl.setTime(now);
						timeControl.setTime(now.getTime());

						if (timeHandler != null)
							timeHandler.postDelayed(this, 1000);
					} catch (Exception e) {
						// A failure is shown as a message and stops the refresh, because no new
						// post is made.
						MessageFactory.showException(e);
					}
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// re-created by the system (rotation, process restore): the sortie and the listener are gone, so it closes
		DialogFragmentBase.closeIfRecreated(this, sortie);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		view = getActivity().getLayoutInflater().inflate(R.layout.dialog_start_off, null);

		builder.setView(view).setMessage(R.string.start_off)
				.setPositiveButton(R.string.action_OK, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		Calendar now = Calendar.getInstance();

		DateControl dateControl = (DateControl) view.findViewById(R.id.drive_start_date);
		TimeControl timeControl = (TimeControl) view.findViewById(R.id.drive_start_time);
		EditText gaugeEdit = (EditText) view.findViewById(R.id.gauge_start_value);

		dateControl.setTime(now);
		timeControl.setTime(now.getTime());
		gaugeEdit.setText("");

		// Only flexible-time sorties let the user edit the start date and time; the others keep
		// the live clock.
		dateControl.setEnabled(sortie.FlexibleTimes);
		timeControl.setEnabled(sortie.FlexibleTimes);

		List<Pair<String, String>> nextCustomers = new ArrayList<Pair<String, String>>();

		// Lists every incomplete sortie other than this one whose customer differs. Each is
		// labelled "name (county/city)" when an address exists, with the sortie code as its value.
		for (Sortie nextSortie : SortieManager.sorties) {
			if (!nextSortie.IsCompleted && !nextSortie.Code.equals(sortie.Code)
					&& !nextSortie.Customer.Code.equals(sortie.Customer.Code)) {
				String customerName = nextSortie.Customer.FullName;
				if (nextSortie.Customer.Address != null)
					customerName += " (" + nextSortie.Customer.Address.County + "/" + nextSortie.Customer.Address.City + ")";

				nextCustomers.add(new Pair<String, String>(customerName, nextSortie.Code));
			}
		}

		Utility.populateSpinner(view, R.id.next_customer, R.string.next_customer, nextCustomers);

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						process(dialog);
					}
				});
			}
		});

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!sortie.FlexibleTimes)
			updateTime.run();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);

		if (timeHandler != null)
			timeHandler.removeCallbacksAndMessages(null);
	}

	public void setOnSortieStartOffListener(OnSortieStartOffListener listener) {
		onSortieStartOffListener = listener;
	}

	public void setSortie(Sortie sortie) {
		this.sortie = sortie;
	}

	void process(AlertDialog dialog) {
		DateControl dateControl = (DateControl) view.findViewById(R.id.drive_start_date);
		TimeControl timeControl = (TimeControl) view.findViewById(R.id.drive_start_time);
		EditText gaugeEdit = (EditText) view.findViewById(R.id.gauge_start_value);

		Calendar calendar = Utility.mergeDates(dateControl.getTime(), timeControl.getTime());

		Spinner spinner = (Spinner) view.findViewById(R.id.next_customer);

		Pair<String, String> selection = (Pair<String, String>) spinner.getSelected();
		String nextCustomer = selection != null ? selection.second : null;
		// True when any candidate exists, in which case a next customer must be chosen; an empty
		// list lets the drive start with a null next customer.
		boolean queueItemsAvailable = spinner.getCount() > 0;

		// These fields are written before the next-customer check, so they are already set on the
		// sortie if that check returns early.
		sortie.DriveStartDateTime = calendar.getTime();

		try {
			// A blank or non-numeric entry leaves DriveStartGaugeValue at its previous value.
			sortie.DriveStartGaugeValue = Integer.parseInt(gaugeEdit.getText().toString());
		} catch (Exception e) {
			;
		}

		// The end reading is set to 0 on every start-off.
		sortie.DriveEndGaugeValue = 0;

		if (queueItemsAvailable && nextCustomer == null) {
			MessageFactory.showMandatory(R.string.next_customer);

			return;
		}

		if (onSortieStartOffListener != null)
			onSortieStartOffListener.onStartOff(nextCustomer, queueItemsAvailable);

		// The dismiss is explicit because the OK handler replaced in onShow keeps AlertDialog from
		// closing the dialog itself.
		dialog.dismiss();
	}
}
