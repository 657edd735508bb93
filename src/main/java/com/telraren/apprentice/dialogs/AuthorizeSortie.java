/*
 * Authorizes a sortie in one of two ways: with an SMS code sent to a customer's phone, or, when no
 * code was sent, with a photographed printed receipt. setData must supply the sortie before the
 * dialog is created, and onCreate closes an instance the system re-created. The SMS path checks
 * the code locally against the sortie and then sends it to the server. The photo path starts
 * CameraActivity and, on RESULT_OK, authorizes without a code. Either way, a reply without errors
 * hands the sortie to onPositive. A CountDownTimer shows how long the current code stays valid and
 * restarts whenever a new code is sent.
 */
package com.telraren.apprentice.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telraren.adapters.CustomArrayAdapter;
import com.telraren.apprentice.CameraActivity;
import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Utility;
import com.telraren.core.ViewPopulator;
import com.telraren.core.XSoap;
import com.telraren.core.XSoap.XSoapFeed;
import com.telraren.core.XSoap.XSoapFeedRaw;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.ksoap2.serialization.SoapObject;

public class AuthorizeSortie extends DialogFragmentBase {

	/**
	 * Request code used to start the camera and to recognise its result in onActivityResult.
	 */
	static final int REQUEST_AUTHORIZE_WITH_VISUAL_CONTENT = 99;

	private Sortie sortie = null;
	private View view = null;
	EditText smsCode;
	Button sendSMSCode;
	TextView noSMSCodeGiven;
	TextView noSMSCodeWarning;
	Button uploadPrintedReceipt;
	CountDownTimer countDownTimer = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_AUTHORIZE_WITH_VISUAL_CONTENT) {
			if (resultCode == Activity.RESULT_OK) {
				// Passes a null code and true, where the SMS path passes the typed code and false.
				new XSoap().authorizeSortie(sortie.Code, null, true, new XSoapFeed() {
					public void Succeeded(WebMethodResult result) {
						if (!result.HasErrors)
							AuthorizeSortie.this.onPositive(sortie);
						MessageFactory.show(result);
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// re-created by the system (rotation, process restore): the sortie and the listener are gone, so it closes
		closeIfRecreated(this, sortie);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.dialog_authorize_sortie, null);
		// A non-empty SMS code on the sortie selects the SMS path. Only then is a positive button
		// added, so the receipt path shows just Cancel.
		boolean authorizedWithSMS = sortie.SMSCode != null && sortie.SMSCode.length() > 0;

		builder.setView(view).setMessage(R.string.authorize_sortie)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});

		if (authorizedWithSMS)
			builder.setPositiveButton(R.string.action_OK, null);
	
		sendSMSCode = (Button) view.findViewById(R.id.action_resend_sms_code);
		smsCode = (EditText) view.findViewById(R.id.sms_code);
		noSMSCodeGiven = (TextView) view.findViewById(R.id.no_sms_code_given);
		noSMSCodeGiven.setPaintFlags(noSMSCodeGiven.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		noSMSCodeWarning = (TextView) view.findViewById(R.id.no_sms_code_warning);
		uploadPrintedReceipt = (Button) view.findViewById(R.id.upload_printed_receipt);

		Utility.setSvgTo(R.drawable.svg_message, sendSMSCode);
		sendSMSCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				
				// Disabled until the phone list arrives, so repeated taps don't start parallel
				// requests. It is re-enabled together with showing the chooser on the UI thread.
				v.setEnabled(false);
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.phone);

				new XSoap().getPhoneNumbers(sortie.Code,  new XSoapFeedRaw() {
					public void Succeeded(SoapObject result) {
												
						if(result != null)
						for (int i=0; i < result.getPropertyCount(); i++) {
							
							final String phone = result.getProperty(i).toString();							
							if(phone != null) {
								// Each entry has the form "type:number": "M:0123" splits into M
								// and 0123 and sets the mobile phone. An entry without a colon
								// gives one token and an empty number, and it matches a type only
								// if the whole entry is M, H or W.
								final String[] tokens = phone.split(":");
								final String number = 2 == tokens.length ? tokens[1] : "";
								if ("M".equals(tokens[0]))
									AuthorizeSortie.this.sortie.Customer.Address.MobilePhone = number;
								if ("H".equals(tokens[0]))
									sortie.Customer.Address.HomePhone = number;
								if ("W".equals(tokens[0]))
									sortie.Customer.Address.WorkPhone =  number;
							}

						}
												
						
						// The chooser lists each pair's first value, and the chosen pair's second
						// value is what resentSMSCode receives.
						final List<Pair<String, String>> phones = sortie.getMaskedMobilePhones();
												
						final CustomArrayAdapter<Pair<String, String>> adapter = new CustomArrayAdapter<>(getActivity(),
								android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item,
								new ViewPopulator<Pair<String, String>>() {
									@Override
									public void populateView(int position, View viewSpinner, ViewGroup parent,
											Pair<String, String> item) {										
										((TextView) viewSpinner.findViewById(android.R.id.text1)).setText(item.first);
									}
								}, phones);

						builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final Pair<String, String> selected = phones.get(which);
								resentSMSCode(sortie, selected.second);
							}
						});

						// Showing the chooser and re-enabling the button are posted to the UI
						// thread, where views and dialogs must be changed.
						ActivityBroker.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								builder.show();
								v.setEnabled(true);
							}
						});
					}
				});
			}
		});

		uploadPrintedReceipt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityBroker.getInstance().current(), CameraActivity.class);
				intent.putExtra("subjectType", "SortiePrintedReceipts");
				intent.putExtra("subjectId", sortie.Code);
				// Started from this fragment, so this fragment's onActivityResult receives the
				// camera result.
				startActivityForResult(intent, REQUEST_AUTHORIZE_WITH_VISUAL_CONTENT);
			}
		});

		noSMSCodeGiven.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchAuthorizeModel(false);
			}
		});

		switchAuthorizeModel(authorizedWithSMS);

		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Consuming the back key, together with setCancelable(false), leaves the user no way out
		// but Cancel.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				else
					return false;
			}
		});
		final boolean requireSMSAuth = authorizedWithSMS;
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// In receipt mode there is no positive button to rewire, so the listener returns
				// at once.
				if (!requireSMSAuth)
					return;

				Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
				// Replacing the listener after show keeps the dialog open when the code is wrong
				// or the server reports errors.
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// The typed code is checked against the sortie first, so a mismatch never
						// reaches the server.
						if (!sortie.checkSMSCode(smsCode.getText().toString())) {
							MessageFactory.showError(R.string.invalid_sms_code);
							return;
						}

						new XSoap().authorizeSortie(sortie.Code, smsCode.getText().toString(), false, new XSoapFeed() {
							public void Succeeded(WebMethodResult result) {
								if (!result.HasErrors)
									AuthorizeSortie.this.onPositive(sortie);
								MessageFactory.show(result);
							}
						});
					}
				});
			}
		});

		return dialog;
	}

	public void setData(Sortie sortie) {
		this.sortie = sortie;
	}

	public void authorizeWithoutSMS(View view) {
		switchAuthorizeModel(false);
	}

	void switchAuthorizeModel(boolean authorizedWithSMS) {

		// Receipt mode hides every SMS control, shows the warning and the upload button, and stops
		// the countdown, which no longer applies.
		if (!authorizedWithSMS) {
			sendSMSCode.setVisibility(View.GONE);
			smsCode.setVisibility(View.GONE);
			noSMSCodeGiven.setVisibility(View.GONE);
			noSMSCodeWarning.setVisibility(View.VISIBLE);
			uploadPrintedReceipt.setVisibility(View.VISIBLE);

			if (countDownTimer != null)
				countDownTimer.cancel();
		} else {
			// SMS mode accepts only digits, at most six of them, and then starts the countdown for
			// the current code.
			smsCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			smsCode.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			smsCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			checkSMSCodeTimeout();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The timer is stopped with the fragment so it no longer writes to the hint.
		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	void checkSMSCodeTimeout() {

		final EditText smsCode = (EditText) view.findViewById(R.id.sms_code);
		// Clearing the field drops any code typed for an earlier SMS.
		smsCode.setText("");

		long millisInFuture = sortie.SMSCodeExpiry.getTime() - Calendar.getInstance().getTimeInMillis();
		// toSeconds truncates toward zero. With 90.7 s left it gives 90 and a 90000 ms timer. At
		// 0.4 s past expiry it also gives 0, which passes the check below and starts a timer that
		// finishes at once with the timeout hint.
		long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(millisInFuture);
		if (secondsLeft < 0) {
			smsCode.setHint(R.string.sms_code_timeout);
			return;
		} else
			smsCode.setHint(R.string.sms_code);

		// Any previous timer is cancelled first, so two timers never write the hint at the same
		// time.
		if (countDownTimer != null)
			countDownTimer.cancel();

		countDownTimer = new CountDownTimer((secondsLeft) * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				// With 150 s left, the plain hint stays for about the first 50 seconds, and then
				// the hint counts down from 100.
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

	void resentSMSCode(final Sortie sortie, String mobilePhone) {
		new XSoap().resendSMSCode(sortie.Code, mobilePhone, new XSoapFeed() {
			@Override
			public void Succeeded(WebMethodResult result) {
				MessageFactory.show(result);
				if (!result.HasErrors) {
					// ReturnValue carries the new code and its expiry in one string, which the
					// sortie parses. The countdown then restarts from the new expiry on the UI
					// thread.
					final String smsCodeInfo = (String) result.ReturnValue;
					sortie.setSMSCodeAndExpiry(smsCodeInfo);
					
					ActivityBroker.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							checkSMSCodeTimeout();							
						}
					});					
				}

			}
		});
	}
}
