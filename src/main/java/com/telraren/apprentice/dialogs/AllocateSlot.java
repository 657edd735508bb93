/*
 * Lets the user pick one of the offered time slots and book a follow-up of the active sortie into
 * it. The caller hands over the device, slots and sortie details through setSlots, and
 * onCreateDialog then calls populate, which reads slotInfo, so setSlots must run before the dialog
 * is created. populate fills the list, tapping a row records selectedSlot, and the positive button
 * sends that slot to the server through XSoap. At first only the first slot is listed; a link
 * rebuilds the list with all of them.
 */
package com.telraren.apprentice.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.telraren.adapters.TimeSlotsAdapter;
import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.XSoap;
import com.telraren.core.XSoap.XSoapFeed;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.SlotInfo;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.Date;

public class AllocateSlot extends DialogFragment implements DialogInterface.OnClickListener {

	private View view;
	private String deviceID;
	private SlotInfo[] slotInfo;
	private View selectedItem;
	private ListView list;
	/**
	 * Stays null until a row is tapped; onClick refuses to submit while it is null.
	 */
	private SlotInfo selectedSlot = null;
	/**
	 * False lists only the first slot; only the show-other-slots link sets it to true.
	 */
	private boolean showAll = false;
	private TimeSlotsAdapter adapter;
	private Date sortieDate;
	private String sortieType;
	private String sortieNote;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// re-created by the system (rotation, process restore): the slots are gone, so it closes
		DialogFragmentBase.closeIfRecreated(this, slotInfo);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.dialog_allocate_slot, null);

		builder.setView(view).setMessage(R.string.action_followup_sortie).setPositiveButton(R.string.action_assign_sortie, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});

		list = (ListView) view.findViewById(R.id.list);
		// Must follow the assignments of view and list above, since populate uses both.
		populate();

		final AlertDialog dialog = builder.create();
		// the positive button's own listener keeps the dialog open while a mandatory field is missing
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AllocateSlot.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		});
		return dialog;
	}

	public void setSlots(String deviceID, SlotInfo[] slotInfo, Date sortieDate, String sortieType, String sortieNote) {
		this.deviceID = deviceID;
		this.slotInfo = slotInfo;
		this.sortieDate = sortieDate;
		this.sortieType = sortieType;
		this.sortieNote = sortieNote;
	}

	void populate() {

		final Activity context = ActivityBroker.getInstance().current();

		// The link shows only while the list is collapsed and there is more to reveal: three slots
		// with showAll false give VISIBLE, while a single slot or an expanded list hides it.
		view.findViewById(R.id.show_other_slots).setVisibility(!showAll && (slotInfo.length > 1) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.show_other_slots).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// populate then builds a fresh adapter with every slot and hides the link,
						// because showAll is now true.
						showAll = true;
						populate();
					}
				});

			}
		});

		ArrayList<SparseArray<String>> l = new ArrayList<SparseArray<String>>();
		
		for (SlotInfo slot : slotInfo) {
			SparseArray<String> item = new SparseArray<String>();
			item.put(R.id.title, slot.toString());
			l.add(item);
			
			// Collapsed mode stops after the first slot, so the list has one row at position 0,
			// which maps to slotInfo[0].
			if (!showAll)
				break;
		}

		adapter = new TimeSlotsAdapter(context, l);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View viewClicked, int position, long id) {
				// The thumbnail marks the current choice, so the previous row's mark is hidden
				// before the tapped row's is shown.
				if (selectedItem != null)
					selectedItem.findViewById(R.id.thumbnail).setVisibility(View.GONE);

				selectedItem = viewClicked;
				selectedItem.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
				// Row positions match slotInfo indexes because the rows were built from slotInfo
				// in the same order, starting at index 0.
				selectedSlot = slotInfo[position];
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (selectedSlot == null) {
			MessageFactory.showError(R.string.select_a_record);
			return;
		}

		MessageFactory.showProgress(R.string.progress_processing);
		// The request carries the active sortie's code. MessageFactory shows its result when it
		// arrives, while the dialog is dismissed right away below without waiting for it.
		new XSoap().followUpSortie(SharedData.getCurrent().getActiveSortie().Code, deviceID, sortieDate, sortieType, sortieNote, selectedSlot, new XSoapFeed() {
			public void Succeeded(WebMethodResult result) {
				MessageFactory.show(result);
			};
		});
		dialog.dismiss();
	}
}
