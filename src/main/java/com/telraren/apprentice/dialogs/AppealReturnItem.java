/*
 * Collects a written objection for the declined item identified by recordId and sends it to the
 * server through XSoap. setRecordId must be called before the dialog is used, because both the
 * uploaded-files button and the OK handler pass recordId on.
 */
package com.telraren.apprentice.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.XSoap;
import com.telraren.core.XSoap.XSoapFeed;
import com.telraren.data.FileManager;
import com.telraren.remote.stubs.WebMethodResult;

public class AppealReturnItem extends DialogFragment implements DialogInterface.OnClickListener {

	private View view = null;
	private String recordId;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.dialog_appeal_return_item, null);

		builder.setView(view).setMessage(R.string.appeal_return_item).setPositiveButton(R.string.action_OK, this)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});

		((ImageButton) view.findViewById(R.id.showUploadedFiles)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lists the files already uploaded for the same recordId the objection refers to.
				FileManager.showUploadedFiles(recordId);
			}
		});

		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The objection is read only when OK is pressed. An empty text only raises the
		// mandatory-field message and sends nothing.
		String objection = ((EditText) view.findViewById(R.id.objection)).getText().toString();
		if (objection.length() == 0) {
			MessageFactory.showMandatory(R.string.objection);
			return;
		}

		// The progress indicator goes up before the call, and MessageFactory.show presents the
		// server's result once it arrives.
		MessageFactory.showProgress(R.string.progress_processing);
		new XSoap().objectToDeclinedPart(recordId, objection, new XSoapFeed() {
			public void Succeeded(WebMethodResult result) {
				MessageFactory.show(result);
			};
		});
	}

}
