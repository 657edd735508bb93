/*
 * Lets the user pick a PlumbingSystem from a list given beforehand, enter a number for each of its
 * ParamsToMeasure, and pass the resulting PlumbingSystemInfo to onPositive. setList must be called
 * before the dialog is created, because populate hands units to the spinner during onCreateDialog.
 * Choosing a system rebuilds a table with one labelled numeric field per NVP, each tagged with its
 * NVP. onProcess writes each field's value, by reflection, into the PlumbingSystemInfo public
 * field named by that NVP's Value.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Spinner;
import com.telraren.remote.stubs.ApplianceAddress;
import com.telraren.remote.stubs.NVP;
import com.telraren.remote.stubs.PlumbingSystem;
import com.telraren.remote.stubs.PlumbingSystemInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PickPlumbingSystemInfo extends DialogFragmentBase{

	private View view = null;
	private Spinner plumbingSystemSpinner = null;
	private List<PlumbingSystem> units;
	private TableLayout dyn;
	/**
	 * Holds the same fields as the table rows. It is cleared together with the table on each
	 * system change, so fields from an earlier choice never reach onProcess.
	 */
	private List<EditText> dynParamValues = new ArrayList<EditText>();
	AlertDialog dialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		view = inflater.inflate(R.layout.dialog_pick_plumbing_system_info, null);
		builder.setView(view).setMessage(R.string.update)
				.setPositiveButton(R.string.action_OK, null)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onNegative();
							}
						});

		// The dialog is created before populate here, because the change listener calls
		// dialog.getWindow().
		dialog = builder.create();
		populate(view);
		// Replacing the default listener keeps the dialog open when onProcess returns early on bad
		// input.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								onProcess(dialog);
							}
						});
			}
		});

		return dialog;
	}

	public void setList(List<PlumbingSystem> list) {
		units = list;
	}

	private void populate(View view) {
		dyn = (TableLayout) view.findViewById(R.id.dyn_table);
		plumbingSystemSpinner = (Spinner) view.findViewById(R.id.plumbing_system_spinner);
		plumbingSystemSpinner.setSelection(-1);
		populateSpinner(getActivity(), plumbingSystemSpinner, units);

		plumbingSystemSpinner.setOnChangedListener(new Spinner.OnChangedListener() {

			@Override
			public void onChange(Object obj) {
				PlumbingSystem system = (PlumbingSystem) obj;

				dyn.removeAllViews();
				dynParamValues.clear();
				// A system with an empty ParamsToMeasure leaves the table empty, and OK then sends
				// only the system ID.
				for (int i = 0; i < system.ParamsToMeasure.length; i++) {
					NVP nvp = system.ParamsToMeasure[i];
					addParam(nvp);
				}

				// Let the added fields receive focus and the soft keyboard
				dialog.getWindow()
						.clearFlags(
								WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
										| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}

		});
	}

	private void populateSpinner(Context context, Spinner spinner,
			List<PlumbingSystem> units) {
		ArrayAdapter<PlumbingSystem> adapter = new ArrayAdapter<PlumbingSystem>(context,
				android.R.layout.simple_spinner_item, units);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setList(units);
	}

	private void addParam(final NVP nvp) {
		TableRow row = new TableRow(getActivity());
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		row.setPadding(0, 0, 0, 0);
		final EditText n = new EditText(getActivity());
		// Decimal numeric input; any text that still fails Float.parseFloat is caught in
		// onProcess.
		n.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		n.setLayoutParams(new TableRow.LayoutParams(0,
				TableRow.LayoutParams.WRAP_CONTENT, 1));
		// The tag carries the NVP, so onProcess knows both the caption for error messages and the
		// target field name.
		n.setTag(nvp);
		String cap = nvp.Text;
		TextView c = new TextView(getActivity());
		// The caption and the field both have zero width and weight 1, so each takes half the row.
		TableRow.LayoutParams clp = new TableRow.LayoutParams(0,
				TableRow.LayoutParams.WRAP_CONTENT, 1);
		clp.setMargins(4, 0, 4, 0);
		c.setLayoutParams(clp);
		c.setText(cap);
		row.addView(c);
		row.addView(n);

		dynParamValues.add(n);
		dyn.addView(row, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
	}

	InputMethodManager getIMM() {
		return ((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE));
	}

	public ApplianceAddress getAddress() {
		return new ApplianceAddress();
	}

	void onProcess(final DialogInterface dialog) {
		PlumbingSystemInfo info = new PlumbingSystemInfo();
		
		PlumbingSystem system = (PlumbingSystem)plumbingSystemSpinner.getSelected();
		if(system == null){
			MessageFactory.showMandatory(R.string.plumbing_system);
			return;
		}
		info.PlumbingSystemID = system.ID;
		
		Class<? extends PlumbingSystemInfo> clazz = info.getClass();
		
		for (EditText n : dynParamValues) {
			NVP nvp = (NVP) n.getTag();

			String sval = n.getText().toString();
			
			try {

				// Parsing comes before the field lookup, so an empty or non-numeric entry shows a
				// mandatory message with the NVP's Text and sends nothing.
				float val = Float.parseFloat(sval);
				
				// getField finds only public fields, inherited ones included; a name with no match
				// shows the exception and aborts.
				Field f = clazz.getField(nvp.Value);
				Class<?> fClazz = f.getType();
				if (fClazz.equals(float.class)) {
					f.setFloat(info, val);
				}
				else if (fClazz.equals(int.class)) {
					// An int field receives the float cut toward zero, so 2.7 becomes 2. A field
					// of any other type is left at its default.
					f.setInt(info, (int) val);
				}
				
			} catch (NoSuchFieldException e) {
				MessageFactory.showException(e);
				return;
			} catch (IllegalAccessException e) {
				MessageFactory.showException(e);
				return;
			}
			catch (NumberFormatException e) {
				MessageFactory.showMandatory(nvp.Text);
				return;
			}
		}
	
		// Reached only when every field has parsed and been written.
		onPositive(info);
	}
}
