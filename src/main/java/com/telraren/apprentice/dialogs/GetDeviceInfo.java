/*
 * Asks for an appliance's serial number and product type, or lets the user declare that no device
 * information exists, and writes the answer into the Appliance given to setAppliance. The product
 * spinner is filled from the products parameter file as Name/Code pairs and starts on the
 * appliance's current product. Typing a serial longer than 16 characters selects the product whose
 * code appears at characters 6 to 15. The dialog cannot be cancelled. OK runs onProcess through a
 * listener set on show, which updates the appliance and hands it to the DialogListener; onProcess
 * itself does not dismiss.
 */
package com.telraren.apprentice.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Spinner;
import com.telraren.core.XMLHelper;
import com.telraren.data.ParameterManager;
import com.telraren.remote.stubs.Appliance;

import java.util.List;

public class GetDeviceInfo extends DialogFragmentBase {
	private EditText serialNumber = null;
	private Spinner applianceSpinner = null;
	private CheckBox noDeviceInfoCheckBox = null;
	private Appliance appliance = null;
    private View view = null;
    /**
     * Stored as the serial when the no-device-info box is checked, so receivers can tell this case
     * from a real serial by comparing against the constant.
     */
    public static final String NO_DEVICE_SERIAL = "~NO_DEVICE_SERIAL~";

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Build the view and set up the button click handlers
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Get the layout inflater
		
		view = inflater.inflate(R.layout.dialog_get_device_info, null);
		// The back key and outside touches do not close the dialog, and there is no Cancel button.
		builder
			.setView(view)
			.setMessage(R.string.device_info)
			.setCancelable(false)
			.setPositiveButton(R.string.action_OK,null);

		serialNumber = (EditText) view.findViewById(R.id.serial_num);
		applianceSpinner = (Spinner)view.findViewById(R.id.appliance_type_spinner);
		noDeviceInfoCheckBox = (CheckBox)view.findViewById(R.id.no_device_info);


        List<Pair<String, String>> products = XMLHelper.readXML(ParameterManager.getFileName(ParameterManager.PProducts), "Name", "Code");

        // Key is the list position and value the interned code; SparseArray.indexOfValue compares
        // with ==, which is why both sides are interned.
        final SparseArray<String> codeIndexes = new SparseArray<>(); //Create an index array because the spinner works on indexes
        for (int cx = 0; cx < products.size(); cx++)
           codeIndexes.append(cx, products.get(cx).second.intern());

		applianceSpinner.setOnRenderListener(new Spinner.OnRenderListener() {

			@Override
			public String onRender(Object o) {
				// The spinner shows each pair's first element, the product name.
				return (String) ((Pair<?, ?>) o).first;
			}

		});

        applianceSpinner.setList(products);
        applianceSpinner.setPrompt(getResources().getString(R.string.appliance_type));

        // setAppliance must have been called with an appliance whose Product is set. With no
        // matching code, the spinner keeps the selection it had after setList.
        for (int cx = 0; cx < products.size(); cx++)
            if (products.get(cx).second.equals(appliance.Product.Code)) {
                applianceSpinner.setSelection(cx);
                break;
            }

        serialNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               String applianceInfo = s.toString();
               String code = null;
               // Example: "123456AB<<<<<<<<X" has 17 characters, so substring(6,16) gives
               // "AB<<<<<<<<", which becomes "AB" once the '<' are removed. A code with no match
               // gives index -1 to setSelection. Serials of 16 characters or fewer leave the
               // selection alone.
               if ((applianceInfo.length() > 16)) {
                   code = applianceInfo.substring(6, 16).replace("<","");
                   if (code.length() > 0) {
                       int idx = codeIndexes.indexOfValue(code.intern());
                       applianceSpinner.setSelection(idx);
                   }
               }
               // Written on every change, not only on OK; onProcess sets it again from the field.
               appliance.SerialNumber = s.toString();
            }
        });


        // Used both by the checkbox click and by the call below, so the fields' enabled state
        // matches the checkbox from the start.
        Runnable enableFields = new Runnable() {
			@Override
			public void run() {
					boolean isChecked = noDeviceInfoCheckBox.isChecked();
					applianceSpinner.setEnabled(!isChecked);
					serialNumber.setEnabled(!isChecked);
			}
		};

        noDeviceInfoCheckBox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View cb) {
               enableFields.run();
            }});

        enableFields.run();

		AlertDialog d = builder.create();

		// Because the button gets its own listener after show, pressing OK does not close the
		// dialog automatically.
		d.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						onProcess(d);
					}
				});
			}
		});

		return d;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
	}
	
	public void setAppliance(Appliance a) {
		this.appliance = a;
	}
	
	
	public void onProcess(DialogInterface dialog) {
		// When checked, only the serial is replaced by the marker; the product is left as it was.
		if(noDeviceInfoCheckBox.isChecked()){
			appliance.SerialNumber = NO_DEVICE_SERIAL;
            }
        else if (appliance != null) {
            appliance.SerialNumber = serialNumber.getText().toString();
            Pair<String, String> devicePair = (Pair<String, String>) applianceSpinner.getSelected();
            if (devicePair != null) {
                appliance.Product.Code = devicePair.second;
                appliance.Product.Name = devicePair.first;
            } else {
                appliance.Product.Code = null;
                appliance.Product.Name = null;
            }
        }
		// The listener receives the same Appliance instance given to setAppliance, now changed in
		// place.
		DialogListener listener = this.getDialogListener();
		if(listener != null)
			listener.onPositive(appliance);
	}
}
