/*
 * A fragment that edits one sortie's drive and actual start times, its gauge readings and error
 * codes, and lists its operations; it also runs the server-checked flow that closes the sortie.
 * The host activity supplies the shared Sortie through SortieContainer. The view listeners in
 * populate write straight into that Sortie, and bindData copies its operations into rows for
 * OperationsAdapter. Closing runs getRequiredDeviceDetails, then closeService, then
 * closeServiceInternal, then optional dialogs and checkControlLists, and ends in completeService,
 * which notifies the listener. onAttach must run before populate, and onActivityCreated must run
 * after onCreateView, because bindOperations needs operationsList.
 */
package com.telraren.apprentice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telraren.adapters.OperationsAdapter;
import com.telraren.apprentice.R;
import com.telraren.apprentice.dialogs.AddOperation;
import com.telraren.apprentice.dialogs.CheckControlLists;
import com.telraren.apprentice.dialogs.CompleteDeviceInfo;
import com.telraren.apprentice.dialogs.PickPlumbingSystemInfo;
import com.telraren.apprentice.dialogs.PickSortieDeviceDetail;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.apprentice.interfaces.OnSortieCompletingListener;
import com.telraren.apprentice.interfaces.SortieContainer;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DateControl;
import com.telraren.core.TimeControl;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.ControlList;
import com.telraren.remote.stubs.ErrorCode;
import com.telraren.remote.stubs.Operation;
import com.telraren.remote.stubs.Operation.ClosingCode;
import com.telraren.remote.stubs.PlumbingSystem;
import com.telraren.remote.stubs.PlumbingSystemInfo;
import com.telraren.remote.stubs.ServiceRequestType;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.SortieDeviceDetail;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.ksoap2.serialization.SoapObject;

public class Tab4Fragment extends Fragment  implements DialogInterface.OnDismissListener {

	/**
	 * Milliseconds per second. It converts seconds to a timer length and back, and it sets the
	 * 100-second threshold for countdown hints.
	 */
	private static final int MILLISECONDS = 1000;

    /**
     * Root layout inflated in onCreateView. onResume and checkSMSCodeTimeout find their child
     * views through it, so both need a view to have been created.
     */
    TableLayout view = null;

	private OnSortieCompletingListener onSortieCompletingListener;

	/**
	 * One row per operation, in the same order as sortie.Operations, each keyed by row view ids.
	 * The adapter gets this same list, so clearing or adding in place followed by
	 * notifyDataSetChanged refreshes the list. clear() sets it to null, and only onActivityCreated
	 * creates a new one.
	 */
	private ArrayList<SparseArray<String>> data;
	private OperationsAdapter adapter;

	/**
	 * Holds this fragment so anonymous listeners and SOAP callbacks can call its methods; populate
	 * assigns it.
	 */
	Tab4Fragment self;
	EditText gaugeStart, gaugeEnd, errorCodes;
	DateControl driveStartDateView, actualStartDateView;
	TimeControl driveStartTimeView, actualStartTimeView;

	private SortieContainer sortieContainer;

	private ListView operationsList;
    CountDownTimer countDownTimer = null;
    /**
     * Set by makeReadonly and read only in populate, so it has an effect only if makeReadonly is
     * called before the view is created.
     */
    private boolean readOnly = false;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
		// With no parent container the fragment has no UI, and populate is skipped.
		if (container == null) {
			return null;
		}

		view = (TableLayout) inflater.inflate(R.layout.tab_frag4_layout, container, false);

		populate(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rewrites both gauge fields from the sortie on every resume. This also fires the
		// TextWatchers, which store the same values back.
		Sortie sortie = sortieContainer.getSortie();
		EditText gaugeStart = (EditText) view.findViewById(R.id.gauge_start_value);
		EditText gaugeEnd = (EditText) view.findViewById(R.id.gauge_end_value);

		gaugeStart.setText(Integer.toString(sortie.DriveStartGaugeValue));
		gaugeEnd.setText(Integer.toString(sortie.DriveEndGaugeValue));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() == null) {
			return;
		}

		// A new list is made on each call, before bindData fills it and bindOperations hands it to
		// the adapter.
		data = new ArrayList<SparseArray<String>>();
		bindData();
		bindOperations();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both casts fail at attach time with a message naming the missing interface, so later
		// calls on either field can assume they are set.
		try {
			onSortieCompletingListener = (OnSortieCompletingListener)activity;
		}
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSortieCompletingListener");
        }

		try {
			sortieContainer = (SortieContainer)activity;
		}
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SortieContainer");
        }
	}

	/**
	 * Binds every input to the shared Sortie. The two Calendars are captured by the picker
	 * listeners and hold the current date-time for drive start and actual start. Where a stored
	 * time is the minimum date, the calendar keeps the current time.
	 */
	public void populate(  View v) {
		self = this;
		final Sortie sortie = sortieContainer.getSortie();
		final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		final Calendar driveStartDate = Calendar.getInstance();
        final Calendar actualStartDate = Calendar.getInstance();

		if (!Utility.IsMinDate(sortie.DriveStartDateTime)) {
			driveStartDate.setTime(sortie.DriveStartDateTime);
		}

		if (!Utility.IsMinDate(sortie.ActualStartDateTime)) {
			actualStartDate.setTime(sortie.ActualStartDateTime);
		}

		driveStartDateView = (DateControl)v.findViewById(R.id.drive_start_date);
		driveStartTimeView = (TimeControl)v.findViewById(R.id.drive_start_time);

		actualStartDateView = (DateControl)v.findViewById(R.id.drive_end_date);
		actualStartTimeView = (TimeControl)v.findViewById(R.id.drive_end_time);
		final Button addOperation = (Button)v.findViewById(R.id.add_operation);
		Button completeService = (Button)v.findViewById(R.id.action_complete);

		gaugeStart = (EditText) v.findViewById(R.id.gauge_start_value);
		gaugeEnd = (EditText) v.findViewById(R.id.gauge_end_value);
		errorCodes = (EditText) v.findViewById(R.id.sortie_error_codes);
		operationsList = (ListView)v.findViewById(R.id.operations_list);

        driveStartDateView.setTime(driveStartDate);
		driveStartTimeView.setTime(driveStartDate.getTime());
		// Drive start is editable only for sortie.FlexibleTimes; the backward-hours and read-only
		// rules below may disable it again.
		driveStartDateView.setEnabled(sortie.FlexibleTimes);
		driveStartTimeView.setEnabled(sortie.FlexibleTimes);

		actualStartDateView.setTime(actualStartDate);
		actualStartTimeView.setTime(actualStartDate.getTime());

		try {
			// The lookup can throw NumberFormatException, which is only logged. A value of -1
			// applies no limit.
			final int allowedBackwardHours = SortieManager.getAllowedBackwardHours();

			if (allowedBackwardHours != -1) {
				final int hr = actualStartDate.get(Calendar.HOUR_OF_DAY);
				final int mn = actualStartDate.get(Calendar.MINUTE);

				// When the window of allowed hours fits within the same day, the date pickers are
				// locked and times run from hr minus the window up to now. Example: window 3 at
				// 14:20 gives an interval of 11:20 to 14:20. Otherwise the window crosses
				// midnight: the minimum date, taken from driveStartDate for both controls, is one
				// day earlier, and 24 is added to the start hour. Example: window 3 at 01:15 gives
				// a start of 22:15.
				if (actualStartDate.get(Calendar.HOUR_OF_DAY) >= allowedBackwardHours) {
					driveStartDateView.setEnabled(false);
					actualStartDateView.setEnabled(false);
                    driveStartTimeView.setInterval(hr - allowedBackwardHours, mn, hr, mn);
                    actualStartTimeView.setInterval(hr - allowedBackwardHours, mn, hr, mn);
				} else {
                    final Calendar minDate = (Calendar)driveStartDate.clone();

					minDate.add(Calendar.DAY_OF_MONTH, -1);
					driveStartDateView.setMinDate(minDate);
					actualStartDateView.setMinDate(minDate);
                    driveStartTimeView.setInterval(hr - allowedBackwardHours + 24, mn, hr, mn);
                    actualStartTimeView.setInterval(hr - allowedBackwardHours + 24, mn, hr, mn);
				}
			}
		}
		catch(NumberFormatException e) {
			Log.e("AllowedBackwardHours", "Unparseable", e);
		}

		// Each picker listener updates its captured calendar, writes the Date into the sortie and
		// refreshes both controls, so the date and time views always show the same instant.
		driveStartDateView.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
                driveStartDate.set(Calendar.YEAR, year);
                driveStartDate.set(Calendar.MONTH, month);
                driveStartDate.set(Calendar.DAY_OF_MONTH, day);

                sortie.DriveStartDateTime = driveStartDate.getTime();
                driveStartDateView.setTime(driveStartDate);
                driveStartTimeView.setTime(driveStartDate);
			}
		});

		driveStartTimeView.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                driveStartDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                driveStartDate.set(Calendar.MINUTE, minute);

                sortie.DriveStartDateTime = driveStartDate.getTime();
                driveStartDateView.setTime(driveStartDate);
                driveStartTimeView.setTime(driveStartDate);
            }
        });

		actualStartDateView.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
				actualStartDate.set(Calendar.YEAR, year);
				actualStartDate.set(Calendar.MONTH, month);
				actualStartDate.set(Calendar.DAY_OF_MONTH, day);

				sortie.ActualStartDateTime = actualStartDate.getTime();
                actualStartDateView.setTime(actualStartDate);
                actualStartTimeView.setTime(actualStartDate);
            }
        });

        actualStartTimeView.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				actualStartDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
				actualStartDate.set(Calendar.MINUTE, minute);

				sortie.ActualStartDateTime = actualStartDate.getTime();
				actualStartDateView.setTime(actualStartDate);
				actualStartTimeView.setTime(actualStartDate);
			}
		});

		// A zero start reading falls back to the last gauge value recorded by SortieManager, and a
		// zero end reading copies the start reading. Example: a last value of 45210 fills both
		// fields with 45210, which is a zero drive distance.
		if (sortie.DriveStartGaugeValue == 0) {
			sortie.DriveStartGaugeValue = SortieManager.getLastGaugeValue();
		}

		if (sortie.DriveEndGaugeValue == 0)
			sortie.DriveEndGaugeValue = sortie.DriveStartGaugeValue;

		gaugeStart.setText(Integer.toString(sortie.DriveStartGaugeValue));
		gaugeEnd.setText(Integer.toString(sortie.DriveEndGaugeValue));

        addOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored on an immutable sortie even where the button stays enabled.
                if (sortie.Immutable) {
                    return;
                }

				AddOperation dialog = new AddOperation();
				dialog.show(fragmentManager, "ADD_OPERATION_FRAG");
				Calendar dt = Calendar.getInstance();

				// The new operation's proposed start is the finish of the last operation. With no
				// operations yet it is the actual start time, cloned so the dialog cannot change
				// the control's calendar.
				if (sortie.Operations != null && sortie.Operations.length > 0)
					dt.setTime(sortie.Operations[sortie.Operations.length - 1].Finished);
				else
					dt = (Calendar) actualStartTimeView.getTime().clone();

				dialog.setStart(dt);
				dialog.setSortie(sortie);
				// When the dialog is dismissed, onDismiss rebuilds the rows, so a newly added
				// operation appears in the list.
				dialog.setOnDismissListener(self);
            }
        });

		final TextView smsCodeWarning = (TextView)v.findViewById(R.id.no_sms_code_warning);

		completeService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortie.Immutable) {
                    return;
                }

				// With no operations the button does nothing.
				if (sortie.Operations != null && sortie.Operations.length != 0) {
					// Commissioning details apply only to an activation request that has an
					// activation operation. Heating details are wanted for commissioning, or when
					// the instance has no heating type, or its type is "None".
					final boolean commissioning = sortie.Type == ServiceRequestType.Activation &&
                            sortie.HasOperation(ClosingCode.Activation);
					// heating details are requested when the heating type is not known yet
					final boolean heating = commissioning || sortie.Instance.HeatingType == null || "None".equals(sortie.Instance.HeatingType);

					// Ensures the instance's product is set before its Code is read for the
					// request.
					onSortieCompletingListener.assureProduct();
                    new XSoap().getRequiredDeviceDetails(sortie.Instance.Product.Code,
							new XSoap.XSoapFeedPrimitive() {
                        @Override
                        public void Succeeded(Object returnValue) {
                            if (returnValue == null) {
								MessageFactory.showError("Tracking info of heating type and activation reason are not accessible!");
                            }
							else {
                                try {
                                    // The reply is a bit mask: value 1 allows commissioning detail
                                    // and value 2 allows heating detail, and each is asked only if
                                    // the local flag agrees. Example: m=3 with commissioning false
                                    // and heating true asks only for heating; m=0 closes directly.
                                    // Text that is not a number is reported as an exception.
                                    int m = Integer.parseInt(returnValue.toString());
                                    boolean comm = ((m & 1) == 1) && commissioning,
                                            heat = ((m & 2) == 2) && heating;

                                    if (comm || heat) {
                                        final PickSortieDeviceDetail psdd = new PickSortieDeviceDetail();

                                        psdd.setData(comm, heat);
                                        Utility.showDialog(psdd, new DialogListener() {
											// The chosen detail is stored on the sortie before
											// closing. A negative answer does nothing, so the user
											// stays on the tab.
											public void onPositive(Object returnValue)	{
												SortieDeviceDetail sdd = (SortieDeviceDetail)returnValue;
												sortie.DeviceDetail = sdd;
												self.closeService(sortie);
												psdd.dismiss();
											}
											public void onNegative() { }
                                        });
                                    }
                                    else {
                                        self.closeService(sortie);
                                    }
								} catch (NumberFormatException e) {
									MessageFactory.showException(e);
								}
                            }
                        }
                        @Override
                        public void Failed(Exception e) {
							MessageFactory.showException(e);
                        }
                    });
				}
            }
        });

		// Keeps the sortie's gauge values in sync while typing. Empty text stores 0. Text that is
		// not a number leaves the previous value unchanged.
		gaugeStart.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				try {
					sortie.DriveStartGaugeValue = s.length() > 0 ? Integer.parseInt(s.toString()) : 0;
				}
				catch(Exception ex) {
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		gaugeEnd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				try {
					sortie.DriveEndGaugeValue = s.length() > 0 ? Integer.parseInt(s.toString()) : 0;
				}
				catch(Exception ex) {
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Read-only mode or an immutable sortie disables the buttons, the list, the four date and
		// time controls and both gauge fields.
		if (readOnly || sortie.Immutable) {
			addOperation.setEnabled(false);
			completeService.setEnabled(false);

			operationsList.setEnabled(false);

			driveStartDateView.setEnabled(false);
			driveStartTimeView.setEnabled(false);
			actualStartDateView.setEnabled(false);
			actualStartTimeView.setEnabled(false);

			v.findViewById(R.id.gauge_start_value).setEnabled(false);
			v.findViewById(R.id.gauge_end_value).setEnabled(false);
		}

		// Special warnings are queried each time populate runs.
		querySpecialWarnings(sortie);

		// The warning appears only when a contact phone exists and does not start with "(5".
		if (sortie.ContactPhone != null && !sortie.ContactPhone.startsWith("(5")) {
			smsCodeWarning.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops the countdown so it no longer rewrites the SMS code hint after the fragment stops.
		if (countDownTimer != null) {
            countDownTimer.cancel();
		}
	}

	/**
	 * Clears the SMS code field and counts whole seconds until SMSCodeExpiry. toSeconds truncates
	 * toward zero, so anything from -999 to 999 ms left becomes 0. That case takes the timer
	 * branch with a zero-length timer, which finishes at once and shows the timeout hint. Only an
	 * expiry at least one full second in the past shows the timeout hint directly.
	 */
	void checkSMSCodeTimeout() {
		final EditText smsCode = (EditText)view.findViewById(R.id.sms_code);

		smsCode.setText("");

		long left = sortieContainer.getSortie().SMSCodeExpiry.getTime() - Calendar.getInstance().getTimeInMillis();
		long seconds = TimeUnit.MILLISECONDS.toSeconds(left);

		if (seconds < 0) {
			smsCode.setHint(R.string.sms_code_timeout);
		}
		else {
			smsCode.setHint(R.string.sms_code);

			// A previous timer is cancelled so two timers never write the same hint.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}

			countDownTimer =
					new CountDownTimer(seconds * MILLISECONDS, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							// Remaining seconds are shown only during the last 100 seconds.
							// Example: a 250-second timer keeps the plain hint until the remaining
							// time drops to 100000 ms.
							if (millisUntilFinished <= MILLISECONDS * 100) {
								try {
									// getResources throws once the fragment is detached. The
									// exception is reported instead of ending the tick.
									smsCode.setHint(getResources().getString(R.string.remaining_seconds,
											millisUntilFinished / MILLISECONDS));
								}
								catch (Exception ex) {
									MessageFactory.showException(ex);
								}
							}
						}

						@Override
						public void onFinish() {
							smsCode.setHint(R.string.sms_code_timeout);
						}
					}.start();
		}
	}

	void querySpecialWarnings(final Sortie sortie) {
		// Joins the string form of each returned property with CRLF into one warning. A null or
		// empty reply shows nothing.
		new XSoap().querySpecialWarnings(sortie.Code, sortie.Instance.SerialNumber, new XSoap.XSoapFeedRaw() {
			public void Succeeded(SoapObject returnValue) {
				StringBuffer s = new StringBuffer();

				if (returnValue != null) {
					for(int i = 0; i < returnValue.getPropertyCount(); i++) {
						String m = returnValue.getProperty(i).toString();

						if (i > 0) {
							s.append("\r\n");
						}

						s.append(m);
					}
				}

				if (s.length() > 0) {
					MessageFactory.showWarning(s.toString());
				}
			}
		});
	}

	void resentSMSCode(final Sortie sortie, String sid) {
		new XSoap().resendSMSCode(sortie.Code, sid, new XSoap.XSoapFeed() {
			public void Succeeded(WebMethodResult result) {
				MessageFactory.show(result);

				// On success the new code and its expiry are stored on the sortie. The countdown
				// touches views, so it is posted to the UI thread.
				if (!result.HasErrors) {
					String smsCode = (String)result.ReturnValue;

					sortie.setSMSCodeAndExpiry(smsCode);
					ActivityBroker.runOnUiThread(new Runnable() { public void run() { checkSMSCodeTimeout(); }});
				}
			}
		});
	}

	/**
	 * Final step of the closing flow, called from several dialog and SOAP callbacks. The listener
	 * call is posted to the UI thread and skipped if no listener is set.
	 */
	public void completeService() {
		completeServiceInternal();
	}

	void completeServiceInternal() {
		ActivityBroker.runOnUiThread(new Runnable() {
			public void run() {
				if (onSortieCompletingListener != null)  {
					onSortieCompletingListener.onCompleting();
				}
			}
		});
	}

	/**
	 * Long-pressing a row asks for confirmation, then removes the operation at that position from
	 * the sortie and the matching row from data. This relies on bindData keeping rows in the same
	 * order as sortie.Operations.
	 */
	public void bindOperations() {
        final FragmentActivity activity = getActivity();

		adapter = new OperationsAdapter(activity, data);
		operationsList.setAdapter(adapter);

		operationsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View arg1, final int pos, long arg3) {
				final Resources res = activity.getResources();

				new AlertDialog.Builder(activity)
				.setTitle(res.getText(R.string.action_remove))
				.setMessage(res.getText(R.string.confirm_remove))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SortieManager.removeOperation(sortieContainer.getSortie(), pos);
						data.remove(pos);
						adapter.notifyDataSetChanged();
						Toast.makeText(activity, res.getText(R.string.info_removed), Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(android.R.string.no,  null).show();
				return true;
			}
		});

		operationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, final int pos, long arg3) {
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// bindData only appends, so the rows are cleared first; otherwise every operation would
		// appear twice after a dialog closes.
		data.clear();
		bindData();
		adapter.notifyDataSetChanged();
	}

	public void clear() {
		data.clear();
		data = null;
	}

	/**
	 * Builds one row per operation: reclamation code, closing code text, a "start - finish" time
	 * range, and the inventory text. Example: barcode " AB12 " with quantity 2 gives "AB12(2)"; a
	 * blank or null barcode gives an empty string.
	 */
	private void bindData() {
		Sortie sortie =  sortieContainer.getSortie();

		if (sortie.Operations == null) {
			return;
		}

		for (Operation op : sortie.Operations) {
			SparseArray<String> line = new SparseArray<String>();

			line.put(R.id.reclamation, op.ReclamationCode);
			line.put(R.id.closing_code, op.ClosingCodeText);
			line.put(R.id.time_interval, Utility.toTimeString(op.Started) + " - " +  Utility.toTimeString(op.Finished));

            String barcode = op.InventoryBarcodeNumber;

            line.put(R.id.inventory_item,
					barcode != null && barcode.trim().length() > 0 ? (barcode.trim() + "(" + op.InventoryItemQuantity + ")") : "");
			data.add(line);
		}
	}

	public void makeReadonly() {
		readOnly = true;
	}

	/**
	 * Reached from SOAP and dialog callbacks; the work touches views, so it is posted to the UI
	 * thread.
	 */
	public void closeService(final Sortie sortie) {
		ActivityBroker.runOnUiThread(new Runnable() {
			public void run() {
				closeServiceInternal(sortie);
			}
		});
	}

	/**
	 * Repeats the immutable and empty-operations checks, because it can be reached from a dialog
	 * after the first check ran.
	 */
	public void closeServiceInternal(Sortie sortie) {
		if (sortie.Immutable) {
			return;
		}

		if (sortie.Operations == null || sortie.Operations.length == 0) {
			return;
		}

		MessageFactory.showProgress(R.string.progress_processing);

		// The separate date and time controls are merged into single date-times and stored on the
		// sortie.
		Calendar driveStartDT = Utility.mergeDates(driveStartDateView.getTime(),
                        driveStartTimeView.getTime());

        Calendar actualStartDT = Utility
                .mergeDates(actualStartDateView.getTime(),
                        actualStartTimeView.getTime());
        Sortie s = sortieContainer.getSortie();

        s.DriveStartDateTime = driveStartDT.getTime();
        s.ActualStartDateTime = actualStartDT.getTime();

        // Gauges are parsed again from the fields. If parsing fails, the values the TextWatchers
        // stored remain. A zero reading on either gauge stops the close with a warning.
        try {
            s.DriveStartGaugeValue = Integer.parseInt(gaugeStart.getText().toString());
            s.DriveEndGaugeValue = Integer.parseInt(gaugeEnd.getText().toString());
		}
        catch (Exception e) {
        }

        if (s.DriveStartGaugeValue == 0 || s.DriveEndGaugeValue == 0) {
			MessageFactory.showWarning(R.string.invalid_drive_distance);
			return;
		}

        final String errorCodesString = errorCodes.getText().toString();
        // Error codes are comma separated, trimmed, and blank entries are skipped. Any invalid
        // code stops the whole close. Example: "E1, ,E2" gives two codes. Empty text splits into
        // one empty entry, so ErrorCodes becomes null.
        final String[] errorCodes = errorCodesString.split(",");
        final List<ErrorCode> codes = new ArrayList<>();

        if (errorCodes.length > 0) {
            for (String errorCode : errorCodes) {
                if (errorCode.trim().length() > 0) {
                    if (!ParameterManager.isValidErrorCode(errorCode.trim())) {
			            MessageFactory.showWarning(R.string.invalid_error_code);
                        return;
                    }

                    ErrorCode ec = new ErrorCode();

                    ec.Code = errorCode.trim();
                    codes.add(ec);
                }
            }
        }

        if (codes.size() > 0) {
            s.ErrorCodes = codes.toArray(new ErrorCode[codes.size()]);
        }
        else {
            s.ErrorCodes = null;
        }

		// Only an inactive instance needs extra data. Paid works without any activation require
		// device info, and any activation requires a plumbing system. Example: one payment plus
		// one activation asks only for the plumbing system.
		boolean isNewInstance = !sortie.Instance.isActive();
		boolean needPlumbingSystem = false, needDevice = false;

		if (isNewInstance) {
			int payments = 0, activations = 0;

            for (Operation operation : sortie.Operations) {
				if (operation.ClosingCode.equals(ClosingCode.WorksAgainstPayment)) {
                    payments++;
				}
                else if (operation.ClosingCode.equals(ClosingCode.Activation)) {
                    activations++;
                }
			}

			if (activations == 0 && payments > 0) {
				needDevice = true;
			}

			needPlumbingSystem = activations > 0;
		}

		// Cleared so a plumbing system picked in an earlier attempt is not sent; it is set again
		// only when the user picks one.
		s.PlumbingSystemInfo = null;

        onSortieCompletingListener.assureProduct();

        // After the device info dialog confirms, the flow goes straight to completeService without
        // the control-list check.
        if (needDevice) {
			final CompleteDeviceInfo cdi = new CompleteDeviceInfo();

            cdi.setData(sortie);
			Utility.showDialog(cdi, new DialogListener() {
				public void onPositive(Object returnValue) {
					self.completeService();
					cdi.dismiss();
                }
				public void onNegative() {
                }
			});
		}
        else if (needPlumbingSystem) {
            new XSoap().getPlumbingSystems(s.Instance.Product.Code, new XSoap.XSoapFeedRaw() {
                public void Succeeded(SoapObject returnValue) {
                    // If the product has no plumbing systems, the picker is skipped and the flow
                    // goes on to the control lists.
                    if (returnValue == null || returnValue.getPropertyCount() <= 0) {
                        checkControlLists();
                        return;
                    }

                    List<PlumbingSystem> systems = new ArrayList<PlumbingSystem>();

                    for(int i = 0; i < returnValue.getPropertyCount(); i++) {
                        systems.add(new PlumbingSystem((SoapObject)returnValue.getProperty(i)));
                    }

                    final PickPlumbingSystemInfo ppsi = new PickPlumbingSystemInfo();

                    ppsi.setList(systems);
                    Utility.showDialog(ppsi, new DialogListener() {
                        public void onPositive(Object returnValue) {
                            PlumbingSystemInfo psi = (PlumbingSystemInfo)returnValue;

                            sortieContainer.getSortie().PlumbingSystemInfo = psi;
                            checkControlLists();
                            ppsi.dismiss();
                        }
                        public void onNegative() {
                        }
                    });
                }
            });
        }
        else {
            checkControlLists();
        }
    }

	/**
	 * Sends the closing code of every operation, in order, to fetch the control lists that apply.
	 * No lists completes at once. Otherwise the user approves lists in a dialog, and the approved
	 * ids are stored on the sortie before completing. A negative answer leaves the sortie open.
	 */
	void checkControlLists() {
        final XSoap soap = new XSoap();
        final Sortie sortie = sortieContainer.getSortie();
        String[] cc = new String[sortie.Operations.length];

        for(int i = 0; i < sortie.Operations.length; i++) {
            cc[i] = sortie.Operations[i].ClosingCode;
        }

		MessageFactory.showProgress(R.string.progress_processing);
		soap.getControlLists(sortie.Code, sortie.Instance.SerialNumber, cc, new XSoap.XSoapFeedRaw() {
	            public void Succeeded(SoapObject returnValue) {
			MessageFactory.hideProgress();

			if (returnValue == null || returnValue.getPropertyCount() <= 0) {
        			self.completeService();
        			return;
			}

			List<ControlList> list = new ArrayList<ControlList>();

			for(int j = 0; j < returnValue.getPropertyCount(); j++) {
				list.add(new ControlList((SoapObject)returnValue.getProperty(j)));
			}

			final CheckControlLists ccl = new CheckControlLists();

			ccl.setList(list);
			Utility.showDialog(ccl, new DialogListener() {
				public void onPositive(Object returnValue) {
					String[] controlLists = (String[])returnValue;
					sortieContainer.getSortie().ApprovedControlLists = controlLists;
					self.completeService();
					ccl.dismiss();
				}
				public void onNegative() {
				}
	           	});
		}
        });
    }
}
