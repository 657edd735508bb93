/*
 * Collects a payment choice in a dialog, fills a PayBox from it and passes it on through
 * onPositive. onCreateDialog inflates the layout and calls populate to fill the method, bank-card
 * and phone spinners. Once the dialog is shown, the OK button's handler is replaced so that a tap
 * runs onProcess instead of closing the dialog. Picking a bank card asks the server for pay
 * options and fills the plan spinner on the UI thread, and the auto-renewal checkbox keeps OK
 * disabled until its request is authorized. setAutoRenewalAvailability and useExistingPaymentTxn
 * only affect the controls if called before the dialog is created, because populate reads those
 * flags then.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.telraren.adapters.CustomArrayAdapter;
import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DateControl;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.OnOneOffClickListener;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.core.ViewPopulator;
import com.telraren.core.XMLHelper;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.CustomerAddress;
import com.telraren.remote.stubs.PanInfo;
import com.telraren.remote.stubs.PayBox;
import com.telraren.remote.stubs.PayOption;
import com.telraren.remote.stubs.PaymentMethod;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class GetPayment extends DialogFragmentBase {
	
	private CheckBox autoRenewalCheckbox;
	/**
	 * When false, renderRenewalCheckbox returns before wiring anything, so the row stays hidden
	 * and queryAuth stays null; onProcess then ignores the checkbox.
	 */
	boolean isAutoRenewalAvailable;
	/**
	 * Set from the RequestAuthorization result, sent by the query button, and copied into the
	 * PayBox only once authorized.
	 */
	private String autoRenewalRequestID;
	/**
	 * Reset to false whenever a new request ID arrives, and set only from the server's answer to
	 * checkAutoRenewalAuth.
	 */
	private boolean isRequestAuthorized;
	/**
	 * True: populate resets the shared transaction, and onProcess builds a fresh PayBox and begins
	 * a transaction with it. False: onProcess fills the shared transaction's PayBox in place.
	 */
	boolean isolatedPaymentTxn = true;
	private EditText expiry;
	private AlertDialog dialog;
	private Button queryAuth;
	OnOneOffClickListener singleClickListener;
	/**
	 * When set, picking LinkCustomer or LinkAgent shows the future-payment rows, and onProcess
	 * reads the due date, note and phone.
	 */
	boolean paymentLinkOnBankTransfer;
	private boolean fullConferenceCall = false;
	private View view = null;
	/**
	 * Null shows every method from the parameter file; otherwise it is a filter of allowed codes.
	 */
	List<String> paymentMethods;
	
	public GetPayment(){
	}
	
	public GetPayment(String[] codes){
		paymentMethods = Arrays.asList(codes);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// re-created by the system (rotation, process restore): the listener and the settings are gone, so it closes
		closeIfRecreated(this, getDialogListener());
	}
	
	/**
	 * Built lazily once and reused, so the day column hidden by reflection stays hidden on later
	 * openings.
	 */
	private DatePickerDialog dpd;
	
	public void sendPaymentLinkOnBankTransfer(){
		paymentLinkOnBankTransfer = true;
	}
	public void setAutoRenewalAvailability(boolean available){
		isAutoRenewalAvailable = available;
	}
	public void useExistingPaymentTxn(){
		isolatedPaymentTxn = false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Pass null as the parent view because its going in the dialog layout
		view = inflater.inflate(R.layout.dialog_get_payment, null);
		// The positive button gets a null listener here because the real one is attached in
		// onShow; the builder's listener would dismiss the dialog on every tap.
		builder.setView(view).setMessage(R.string.get_payment)
				.setPositiveButton(R.string.action_OK, null)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

		// populate runs before builder.create, so dialog is still null at this point;
		// ensureAutoRenewal only runs from later clicks, after dialog is assigned.
		populate(view);
		fullConferenceCall = ParameterManager.getAppSettingBool("ConferenceCall");
		dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The button exists only after the dialog is shown, which is why this is done in
				// onShow.
				Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// Because the builder's listener is replaced, the dialog stays open when onProcess
				// returns early for missing input.
				singleClickListener = new OnOneOffClickListener(){
					@Override
					public void onOneClick(View v){ onProcess(dialog); }	
				};
				b.setOnClickListener(singleClickListener);
	        }
		});
		
		return dialog;
	}

	private void populate(View view) {
		// Reset first so the bank-card query below starts from a cleared shared transaction.
		if(isolatedPaymentTxn) 	SharedData.getCurrent().resetPaymentTransaction();
		
		final Spinner spinner = (Spinner) view.findViewById(R.id.payment_method);
		// Each pair is (Name, Code): first is shown in the spinner, second is the code matched
		// against filters and PaymentMethod.
		final List<Pair<String, String>> list = XMLHelper.readXML(
				ParameterManager.getFileName(ParameterManager.PPaymentMethods), "Name", "Code");
		
		List<Pair<String, String>> finalList = list;
		// Filtering keeps the file's order and ignores codes not in the file; for example, codes
		// {"CC"} leaves only the file's CC entry.
		if(paymentMethods != null){
			finalList = new ArrayList<Pair<String, String>>();
			for(Pair<String, String> p : list){
				if(paymentMethods.contains(p.second)){
					finalList.add(p);
				}
			}
		}
		
		spinner.setOnRenderListener(new Spinner.OnRenderListener() {

			@Override
			public String onRender(Object obj) {
				return ((Pair<String, String>)obj).first;
			}
		});
		spinner.setList(finalList);
		spinner.setPrompt(getResources().getString(R.string.payment_method));
		spinner.setSelection(-1);
		
		final Spinner bankCard = (Spinner) view.findViewById(R.id.bank_card);
		final List<Pair<String, String>> bankCards = XMLHelper.readXML(
				ParameterManager.getFileName(ParameterManager.PBankCards), "Name", "ID");
		bankCard.setOnRenderListener(new Spinner.OnRenderListener() {

			@Override
			public String onRender(Object obj) {
				return ((Pair<String, String>)obj).first;
			}
		});
		bankCard.setList(bankCards);
		bankCard.setPrompt(getResources().getString(R.string.bank_card));
		bankCard.setSelection(-1);
		
		final Spinner ppSpinner = (Spinner) view.findViewById(R.id.pay_plan);
		
		// Each card change starts a new getPaymentOptions call. The result may arrive off the UI
		// thread, so the plan spinner is rebuilt through runOnUiThread.
		bankCard.setOnChangedListener(new Spinner.OnChangedListener() {
			
			@Override
			public void onChange(Object obj) {
				final Pair<String, String> cardType = (Pair<String, String>)obj;
				
				XSoap soap = new XSoap();
				XSoap.XSoapFeedRaw feed = new XSoap.XSoapFeedRaw(){
					@Override
					public void Succeeded(SoapObject result) {
						List<PayOption> list = new ArrayList<PayOption>();
						
						// A null result leaves the plan list empty instead of failing.
						if(result != null){
							PayOption item = null;
							for(int count = 0; count < result.getPropertyCount(); count++){
								item = new PayOption((SoapObject)result.getProperty(count));
								list.add(item);
							}
						}
				
						ActivityBroker.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								ppSpinner.setOnRenderListener(new Spinner.OnRenderListener() {

									@Override
									public String onRender(Object obj) {
										return ((PayOption)obj).Description;
									}
								});
								ppSpinner.setPrompt(getResources().getString(R.string.pay_plan));
								ppSpinner.setSelection(-1);
								
								CustomArrayAdapter<PayOption> adapter = new CustomArrayAdapter<PayOption>(
										getActivity(),
										android.R.layout.simple_spinner_item,
										R.layout.spinner_two_items_layout,
										new ViewPopulator<PayOption>() {
											@Override
											public void populateView(final int pos, final View rowView,
													final ViewGroup parent, final PayOption item) {
												TextView tvLeft = (TextView) rowView
														.findViewById(R.id.tvLeft);
												TextView tvRight = (TextView) rowView
														.findViewById(R.id.tvRight);
	
												tvLeft.setText(item.Description + " TL");
												tvRight.setText(item.Amount + " TL");
											}
										}, list);
								ppSpinner.setAdapter(adapter);
							}});
					}
				};
				
				Sortie sortie = SharedData.getCurrent().getActiveSortie();
				
				PayBox payBox = SharedData.getCurrent().getPaymentTransaction();
				// With no shared transaction yet, an empty PayBox is sent so the query still has
				// one.
				if(payBox == null) payBox = new PayBox();
				
				// Sends the active sortie's Code and the card's ID (the pair's second value).
				soap.getPaymentOptions(sortie.Code, cardType.second, payBox, feed);		
			}
		});

		final TableRow panRow = (TableRow) view.findViewById(R.id.pan_info);
		final TableRow futurePaymentDetail = (TableRow) view.findViewById(R.id.future_payment_detail);
		
		spinner.setOnChangedListener(new Spinner.OnChangedListener(){
			@Override
			public void onChange(Object obj) {
				Pair<String, String> pair = (Pair<String, String>)obj;
				
				// The card-details row is shown only for CC; the link rows are touched only when
				// paymentLinkOnBankTransfer is set.
				panRow.setVisibility(pair.second.equals(PaymentMethod.CC.toString()) ? View.VISIBLE : View.GONE);
				
				if(paymentLinkOnBankTransfer){
					// Both link methods show the future-payment detail, but the date is editable
					// and the phone row visible only for LinkCustomer.
					boolean isVisible = pair.second.equals(PaymentMethod.LinkCustomer.toString()) || pair.second.equals(PaymentMethod.LinkAgent.toString());
					futurePaymentDetail.setVisibility(isVisible ? View.VISIBLE : View.GONE);
					view.findViewById(R.id.payment_date).setEnabled(pair.second.equals(PaymentMethod.LinkCustomer.toString()));
					view.findViewById(R.id.phone_number_row).setVisibility(pair.second.equals(PaymentMethod.LinkCustomer.toString()) ? View.VISIBLE : View.GONE);
				}
			}});
		
		expiry = (EditText) view.findViewById(R.id.cc_expiry);
		
		expiry.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				createDialogWithoutDateField().show();			
			}});

		// bindPhones and renderRenewalCheckbox read the view field, which onCreateDialog assigns
		// before calling populate.
		bindPhones();
		renderRenewalCheckbox();
	}
	private void renderRenewalCheckbox() {
		// Looked up before the early return, so ensureAutoRenewal and onProcess find it even when
		// auto-renewal is off.
		autoRenewalCheckbox = (CheckBox)view.findViewById(R.id.auto_renewal_checkbox);
		if(!isAutoRenewalAvailable) return;
		
		view.findViewById(R.id.auto_renewal_row).setVisibility(View.VISIBLE);
		queryAuth = (Button)view.findViewById(R.id.query_authorization);
		
		final Runnable stateChangeListener = new Runnable(){
			@Override
			public void run() {
				// Ticking the box opens RequestAuthorization. A positive result with an ID stores
				// it as unauthorized, which disables OK and shows the query button. A negative
				// result unticks the box. Unticking calls ensureAutoRenewal only, which re-enables
				// OK.
				final boolean checked = autoRenewalCheckbox.isChecked();
				ensureAutoRenewal();
				if(checked){
					RequestAuthorization ra = new RequestAuthorization();
					final DialogFragmentBase dlgRA = ra;
					Utility.showDialog(ra, new DialogListener(){
						@Override
						public void onPositive(Object id) {
							if(id != null){
								autoRenewalRequestID = (String)id;
								isRequestAuthorized = false;
								ensureAutoRenewal();
							}
							dlgRA.dismiss();
						}
						@Override
						public void onNegative() {
							autoRenewalCheckbox.setChecked(false);
							ensureAutoRenewal();
							dlgRA.dismiss();
						}});
				}
			}};
			autoRenewalCheckbox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) { stateChangeListener.run(); }});
		
		queryAuth.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				MessageFactory.showProgress(R.string.progress_query);
				
				XSoap xSoap = new XSoap();
				xSoap.checkAutoRenewalAuth(autoRenewalRequestID, new XSoap.XSoapFeed(){
					@Override
					public void Succeeded(WebMethodResult result) {
						MessageFactory.show(result);
						// Boolean.parseBoolean treats anything but "true" (any case) as not
						// authorized.
						if(!result.HasErrors){
							isRequestAuthorized = Boolean.parseBoolean(result.ReturnValue.toString());
							ensureAutoRenewal();
						}
					}});
			}});
	}
	void ensureAutoRenewal(){
		ActivityBroker.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Unticked: OK enabled, query hidden. Ticked and unauthorized: OK disabled, query
				// shown. Ticked and authorized: OK enabled, query hidden.
				boolean enabled = !autoRenewalCheckbox.isChecked() || isRequestAuthorized;
				boolean visible = autoRenewalCheckbox.isChecked() && !isRequestAuthorized;
				
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
				// INVISIBLE rather than GONE keeps the button's space, so the row does not shift.
				queryAuth.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
			}});
	}
	private DatePickerDialog createDialogWithoutDateField() {
		if(dpd == null){
	        dpd = new DatePickerDialog(ActivityBroker.getInstance().current(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// DatePicker months start at zero, so monthOfYear 0 is written as month 1. The
					// text is "month/year", which onProcess splits on "/".
					expiry.setText((monthOfYear+1) + "/" + year);
				}}, 2014, 1, 24);
	        
	        try {
	            // Finds the dialog's private mDatePicker and that picker's mDaySpinner by name and
	            // hides the day column, leaving month and year. If a field is absent or
	            // inaccessible, the exception is swallowed and the picker keeps its day column.
	            java.lang.reflect.Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
	            for (java.lang.reflect.Field datePickerDialogField : datePickerDialogFields) {
	                if (datePickerDialogField.getName().equals("mDatePicker")) {
	                	datePickerDialogField.setAccessible(true);
	                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
	                    java.lang.reflect.Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
	                    for (java.lang.reflect.Field datePickerField : datePickerFields) {
	                        if ("mDaySpinner".equals(datePickerField.getName())) {
	                        	datePickerField.setAccessible(true);
	                            Object dayPicker = datePickerField.get(datePicker);
	                            ((View) dayPicker).setVisibility(View.GONE);
	                        }
	                    }
	                }
	            }
	        }
	        catch (Exception ex) {
	        }
		}
		return dpd;
	}

	public void onProcess(AlertDialog alertDialog) {
		// cbAuth stays null unless auto-renewal is available, ticked and authorized.
		final boolean cbExists = isAutoRenewalAvailable;
		String cbAuth = null;
		if(cbExists){
			final boolean cbChecked = autoRenewalCheckbox != null && autoRenewalCheckbox.isChecked();
			
			if(!isRequestAuthorized && cbChecked){
				MessageFactory.showError("This should not be hit...");
				return; //btn is disabled until authorized...
			}
			
			if(isRequestAuthorized && cbChecked){
				cbAuth = autoRenewalRequestID;
			}
		}
		
		final Spinner spinner = (Spinner) view
				.findViewById(R.id.payment_method);
		final Pair<String, String> pair = (Pair<String, String>)spinner.getSelected();
		
		if(pair == null){
			MessageFactory.showMandatory(R.string.payment_method);
			return;
		}
		
		PayBox box = null;
		// With a shared transaction, the box already held by SharedData is filled in place.
		if(isolatedPaymentTxn) box = new PayBox(); 
		else box = SharedData.getCurrent().getPaymentTransaction();
		
		// valueOf requires the file's Code to match a PaymentMethod constant name exactly, or it
		// throws IllegalArgumentException.
		box.Method = PaymentMethod.valueOf(pair.second);
		
		if(pair.second.equals(PaymentMethod.CC.toString())){
			
			// The renewal authorization ID is attached only to card payments.
			box.AutoRenewAuthID = cbAuth;
			
			Spinner bankCard = (Spinner) view.findViewById(R.id.bank_card);
			if(bankCard.getSelected() == null){
				MessageFactory.showMandatory(R.string.bank_card);
				return;
			}
			Spinner paymentPlan = (Spinner) view.findViewById(R.id.pay_plan);
			EditText owner = (EditText) view.findViewById(R.id.cc_owner);
			EditText number = (EditText) view.findViewById(R.id.cc_number);
			EditText cvv = (EditText) view.findViewById(R.id.cc_cvv);
			
			PanInfo info = new PanInfo();
			info.CVV = cvv.getText().toString();
			info.Number = number.getText().toString();
			info.Owner = owner.getText().toString();
			
			String expiryText = expiry.getText().toString().trim();
			if(expiryText.length() == 0){
				MessageFactory.showMandatory(R.string.cc_expiry);
				return;
			}
			else{
				// Expects the "month/year" text that onDateSet writes: part 0 is the month, part 1
				// the year.
				String[] expiryParts = expiryText.split("/");
				info.ExpireMonth = Integer.parseInt(expiryParts[0]);
				info.ExpireYear = Integer.parseInt(expiryParts[1]);
			}
			
			info.BankCardID = ((Pair<String, String>)bankCard.getSelected()).second;
			// A plan is optional; without one, PlanID keeps its default.
			if(paymentPlan.getSelected() != null) info.PlanID = ((PayOption)paymentPlan.getSelected()).ID; 
			box.Pan = info;
		}
		else if(paymentLinkOnBankTransfer && (pair.second.equals(PaymentMethod.LinkCustomer.toString()) || pair.second.equals(PaymentMethod.LinkAgent.toString()))){
			box.DueDate = ((DateControl)(view.findViewById(R.id.payment_date))).getTime().getTime();
			box.Note = ((EditText)(view.findViewById(R.id.payment_note))).getText().toString();
			Spinner phones = (Spinner) view.findViewById(R.id.phone_number);
			if(phones.getSelected() != null) box.Phone = ((Pair<String, String>)phones.getSelected()).second;
		}
		
		// Only an isolated box must be registered here, since a shared one is already held by
		// SharedData.
		if(isolatedPaymentTxn) 	SharedData.getCurrent().beginPaymentTransaction(box);
		
		MessageFactory.showProgress(R.string.progress_processing);
		// The progress message is shown before onPositive, so the listener's handling is covered
		// by it.
		onPositive(alertDialog);
	}

	public void bindPhones(){
		Sortie sortie = SharedData.getCurrent().getActiveSortie();
		
		List<String> phones = new ArrayList<String>();
		
		// Candidates are checked in order: contact, mobile, home, work. Each must pass
		// isCellPhone, and an exact duplicate string is skipped.
		if(isCellPhone(sortie.ContactPhone)) phones.add(sortie.ContactPhone);
		if(sortie.Customer != null && sortie.Customer.Address != null){
			CustomerAddress customer = sortie.Customer.Address; 
			if(isCellPhone(customer.MobilePhone) && !phones.contains(customer.MobilePhone)) phones.add(customer.MobilePhone);
			if(isCellPhone(customer.HomePhone) && !phones.contains(customer.HomePhone)) phones.add(customer.HomePhone);
			if(isCellPhone(customer.WorkPhone) && !phones.contains(customer.WorkPhone)) phones.add(customer.WorkPhone); 
		}
		
		List<Pair<String, String>> formattedPhones = new ArrayList<Pair<String, String>>();
		// The pair's first value is the masked text shown in the spinner; the second is the raw
		// number that onProcess puts in box.Phone.
		for(String phone : phones) formattedPhones.add(new Pair<String, String>(Utility.maskPhone(phone), phone));
		Utility.populateSpinner(view, R.id.phone_number, R.string.phone, formattedPhones);
	}
	
	boolean isCellPhone(String phone){
		// Accepts only non-empty strings beginning with "(5"; null and "" are rejected.
		return phone != null && phone.length() > 0 && phone.startsWith("(5");
	}
}
