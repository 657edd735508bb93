/*
 * Asks for a six-character SMS code to authorize the device and sends it to the server. The dialog
 * stays open until the server reports no errors. Setting it non-cancelable, refusing touches
 * outside and consuming the back key leave Cancel as the user's only other way out.
 * setRegistrationInfo supplies the warning text and must be called before the dialog is created.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.XSoap;
import com.telraren.core.XSoap.XSoapFeed;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.concurrent.TimeUnit;

public class AuthorizeDevice extends DialogFragmentBase {

	private View view = null;
	String registrationInfo;
	CountDownTimer countDownTimer = null;
	EditText smsCode;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.dialog_authorize_device, null);

		builder.setView(view).setMessage(R.string.authorize_device).setPositiveButton(R.string.action_OK, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});

		// Kept in a field so the positive button's listener, added after show, can read the typed
		// code.
		smsCode = (EditText) view.findViewById(R.id.sms_code);

		((TextView) view.findViewById(R.id.registration_warning)).setText(this.registrationInfo);
		
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Consuming the back key keeps the dialog open; every other key falls through to
				// the default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				else
					return false;
			}
		});
		// The positive button's listener is replaced once the dialog is shown, so a code of the
		// wrong length or an error reply does not close it, which the builder's default handling
		// would do.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// Only the length is checked here: "12345" is rejected, while any six
						// characters go to the server, which judges the code itself.
						if (smsCode.getText().toString().length() != 6) {
							MessageFactory.showMandatory(R.string.sms_code);
							return;
						}

						new XSoap().authorizeDevice(smsCode.getText().toString(), new XSoapFeed() {
							@Override
							public void Succeeded(WebMethodResult result) {
								MessageFactory.show(result);
								// Dismissal waits for an error-free reply, so a rejected code
								// leaves the field open for another try.
								if (!result.HasErrors)
									dismiss();
							}
						});

					}
				});
			}
		});

		return dialog;
	}

	void onProcess(DialogInterface dialog) {

	}

	public void setRegistrationInfo(String registrationInfo) {
		this.registrationInfo = registrationInfo;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	void checkSMSCodeTimeout() {

		final EditText smsCode = (EditText) view.findViewById(R.id.sms_code);
		smsCode.setText("");

		// 1000 milliseconds converts to 1 second, so the timer below runs for 1000 ms with
		// one-second ticks.
		long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(1000);
		if (secondsLeft < 0) {
			smsCode.setHint(R.string.sms_code_timeout);
			return;
		} else
			smsCode.setHint(R.string.sms_code);

		if (countDownTimer != null)
			countDownTimer.cancel();

		countDownTimer = new CountDownTimer((secondsLeft) * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				// The remaining-seconds hint appears only once 100 seconds or fewer are left.
				if (millisUntilFinished <= 100 * 1000)
					try {
						smsCode.setHint(getResources().getString(R.string.remaining_seconds, millisUntilFinished / 1000));
					} catch (Exception ex) {
						MessageFactory.showException(ex);
					}
			}

			public void onFinish() {
				smsCode.setHint(R.string.sms_code_timeout);
			}

		}.start();
	}
}
