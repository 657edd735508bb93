/*
 * Shows the customer-contact tab for the sortie supplied by the host activity, and wires its
 * buttons to server calls through XSoap. populate builds a de-duplicated phone list for the
 * spinner, fills the contact fields and loads the sortie notes asynchronously. It also attaches
 * handlers for start-off, for dialing and cancelling a customer call, and for device
 * determination. onAttach must run before onCreateView, because populate reads sortieContainer and
 * the start-off listener. makeReadonly only takes effect if it is called before the view is built.
 * The callId field and the two dial buttons hold the call state, which changeDialState updates on
 * the UI thread.
 */
package com.telraren.apprentice.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telraren.apprentice.R;
import com.telraren.apprentice.dialogs.CompleteDeviceInfo;
import com.telraren.apprentice.dialogs.GetDeviceInfo;
import com.telraren.apprentice.dialogs.StartOff;
import com.telraren.apprentice.dialogs.UpdateDeviceUsage;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.apprentice.interfaces.OnSortieStartOffListener;
import com.telraren.apprentice.interfaces.SortieContainer;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.PhoneControl;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.remote.stubs.Appliance;
import com.telraren.remote.stubs.Customer;
import com.telraren.remote.stubs.CustomerAddress;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.serialization.SoapObject;

public class Tab2Fragment extends Fragment {

    /**
     * Root of the inflated layout, set in onCreateView. The listeners, getters and
     * enableDeviceDetermination all find widgets through it, so they need the view to exist.
     */
    private View view;
    /**
     * Server ID of the active customer call. It is set by a successful dial and cleared whenever
     * changeDialState(true) runs. Cancel does nothing while it is null.
     */
    private String callId = null;
    private Button dialButton = null;
    private Button cancelDialButton = null;
    private boolean fullConferenceCall = false;
    /**
     * Read only at the end of populate, so it disables fields only if makeReadonly ran before the
     * view was created.
     */
    private boolean readOnly = false;

    /**
     * Source of the sortie shown here, set in onAttach. populate dereferences it without a check.
     */
    private SortieContainer sortieContainer;
    /**
     * Optional. It stays null when the activity does not implement the interface. The device
     * dialogs check it for null, but the start-off dialog is handed it as is.
     */
    private OnSortieStartOffListener onSortieStartOffListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container, no view is built and populate never runs, so the getters have nothing
        // to read.
        if (container == null) {
            return null;
        }

        fullConferenceCall = ParameterManager.getAppSettingBool("ConferenceCall");

        view = (FrameLayout)inflater.inflate(R.layout.tab_frag2_layout, container, false);
        populate(view);
        return view;
    }


    public void populate(View v) {

        // Progress stays visible until the notes callback hides it on the UI thread.
        MessageFactory.showProgress(R.string.progress_processing);

        final EditText email = (EditText) view.findViewById(R.id.customer_email);
        // The address is checked only when focus leaves the field. A non-empty invalid address is
        // cleared with a warning, and an empty one is accepted.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String adr = email.getText().toString();
                    if (adr.length() > 0 && !Utility.isValidEmail(adr)) {
                        email.setText("");
                        MessageFactory.showWarning(R.string.invalid_email);
                    }
                }
            }
        });

        final EditText noteTextBox = (EditText)v.findViewById(R.id.sortie_note);

        final Sortie sortie = sortieContainer.getSortie();

        // Ordered, duplicate-free list of non-empty numbers: the contact phone first, then home,
        // work and mobile. For example, contact "555", home "555" and mobile "777" give ["555",
        // "777"].
        List<String> phones = new ArrayList<>();

        if (sortie.ContactPhone != null && sortie.ContactPhone.length() > 0) {
            phones.add(sortie.ContactPhone);
        }

        if(null != sortie.Customer && null != sortie.Customer.Address) {
            CustomerAddress adr = sortie.Customer.Address;
            email.setText(adr.Email);
            ((PhoneControl)view.findViewById(R.id.home_phone)).setText(adr.HomePhone);
            ((PhoneControl)view.findViewById(R.id.work_phone)).setText(adr.WorkPhone);
            ((PhoneControl)view.findViewById(R.id.mobile_phone)).setText(sortie.Customer.Address.MobilePhone);
            if (null != adr.HomePhone && adr.HomePhone.length() > 0 && !phones.contains(adr.HomePhone)) {
                phones.add(adr.HomePhone);
            }
            if (null != adr.WorkPhone && adr.WorkPhone.length() > 0 && !phones.contains(adr.WorkPhone)) {
                phones.add(adr.WorkPhone);
            }
            if (null != adr.MobilePhone && adr.MobilePhone.length() > 0 && !phones.contains(adr.MobilePhone)) {
                phones.add(adr.MobilePhone);
            }
        }

        // Each pair holds the masked number in first for display and the raw number in second,
        // which is what the dial handler sends.
        List<Pair<String,String>> spinnerData = new ArrayList<>();
        for(String ph : phones) {
            String num = Utility.maskPhone(ph);
            spinnerData.add(new Pair(num,ph));
        }
        Utility.populateSpinner(view, R.id.phone, R.string.phone, spinnerData);

        noteTextBox.setText(sortie.Note);
        // A null key listener blocks typing, so the note can only be replaced by code, as the
        // notes callback does.
        noteTextBox.setKeyListener(null);

        XSoap xsoap = new XSoap();
        // Each result property is one note record, split on the 0x05 character, and only its
        // second field is kept. Records are joined with a separator line, so two records A and B
        // become "A\r\n=============\r\nB\r\n".
        xsoap.getSortieNotes(sortie.Code, new XSoap.XSoapFeedRaw() {
            @Override
            public void Succeeded(final SoapObject result) {

                final StringBuffer buffer = new StringBuffer();
                final char sep = 0x05;
                if (null != result)
                    for (int i = 0; i < result.getPropertyCount(); i++) {
                        String[] fields = result.getProperty(i).toString().split(Character.toString(sep));
                        if (i > 0)
                            buffer.append("=============\r\n");
                        buffer.append(fields[1]);
                        buffer.append("\r\n");
                    }

                // The text update and the progress hide are posted to the UI thread from the
                // callback.
                ActivityBroker.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noteTextBox.setText(buffer.toString());
                        MessageFactory.hideProgress();
                    }
                });
            }
        });

        final Button determineDevice = (Button) view.findViewById(R.id.determine_device);

        // getActivity() is called here, during populate, so the fragment must already be attached.
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Button startOffButton = (Button) view.findViewById(R.id.start_off);
        startOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Immutable sorties ignore the click here as well as having the button disabled at
                // the end of populate.
                if (sortie.Immutable) {
                    return;
                }

                final XSoap xsoap = new XSoap();
                // The server must first report the sortie as closable. Only a result without
                // errors opens the StartOff dialog; otherwise the result is shown to the user.
                xsoap.isSortieClosable(sortie.Code, new XSoap.XSoapFeed() {
                    @Override
                    public void Succeeded(WebMethodResult result) {
                        if(!result.HasErrors) {
                            StartOff startOff = new StartOff();
                            startOff.show(fragmentManager, "START_OFF_FRAG");

                            startOff.setSortie(sortie);
                            startOff.setOnSortieStartOffListener(onSortieStartOffListener);
                        }
                        else
                            MessageFactory.show(result);
                    }
                });

            }
        });

        dialButton = (Button) view.findViewById(R.id.call_customer);
        cancelDialButton = (Button) view.findViewById(R.id.cancel_call_customer);


        // Cancelling needs an active callId. The buttons flip back to dialable, and callId is
        // cleared, right after the request is sent, without waiting for the server reply.
        cancelDialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callId != null) {

                    XSoap xsoap = new XSoap();
                    MessageFactory.showProgress(R.string.progress_processing);
                    xsoap.cancelCustomerCall(callId, new XSoap.XSoapFeedHandlingException() {
                        @Override
                        public void Succeeded(WebMethodResult result) {
                            MessageFactory.show(result);
                        }

                        @Override
                        public void Failed(Exception e) {
                            MessageFactory.showException(e);
                        }
                    });
                    changeDialState(true);
                }
            }
        });

        // The raw number of the selected spinner pair is dialed. With nothing selected, the click
        // does nothing.
        dialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Spinner spinner = (Spinner) Tab2Fragment.this.view.findViewById(R.id.phone);
                Pair<String, String> phNum = (Pair<String, String>) spinner.getSelected();
                if (phNum == null) {
                    return;
                }
                String phone = phNum.second;

                XSoap xsoap = new XSoap();
                MessageFactory.showProgress(R.string.progress_processing);
                xsoap.callCustomer(sortie.Code, phone, new XSoap.XSoapFeedHandlingException() {
                    @Override
                    public void Succeeded(WebMethodResult result) {
                        if (!result.HasErrors) {
                            // The returned ID is kept so cancel can refer to this call, and the
                            // buttons swap so only cancel is visible.
                            callId = (String) result.ReturnValue;
                            MessageFactory.showToast(R.string.dial_succeeded, Toast.LENGTH_LONG);
                            changeDialState(false);

                            // After 5000 ms the buttons revert to dialable and callId is cleared
                            // even if the call is still running. The task cancels its own Timer so
                            // the timer thread ends.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    changeDialState(true);
                                    timer.cancel();
                                }
                            }, 5 * 1000);
                        } else {
                            MessageFactory.show(result);
                        }
                    }

                    @Override
                    public void Failed(Exception e) {
                        MessageFactory.showException(e);
                    }
                });
            }
        });

        // Shown on demand through enableDeviceDetermination. Clicking it starts the device flow
        // for this sortie.
        Button bDetermineDevice = (Button) view.findViewById(R.id.determine_device);
        bDetermineDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryDevice(sortie);
            }
        });

        // Only the email, defect note and start-off controls are disabled. The dial and device
        // buttons keep working.
        if (readOnly || sortie.Immutable) {
            email.setEnabled(false);
            view.findViewById(R.id.sortie_defect_note).setEnabled(false);
            view.findViewById(R.id.start_off).setEnabled(false);
        }
    }

    /**
     * Runs on the UI thread because it is called from network callbacks and from the Timer thread.
     * Exactly one of the dial and cancel buttons is visible afterwards, and dialable also clears
     * callId.
     */
    void changeDialState(final boolean dialable) {
        ActivityBroker.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialable) {
                    callId = null;
                }
                dialButton.setVisibility(dialable ? View.VISIBLE : View.GONE);
                cancelDialButton.setVisibility(dialable ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * SortieContainer is mandatory: a failed cast is rethrown with a clearer message.
     * OnSortieStartOffListener is optional: its cast failure is swallowed and the field stays
     * null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            sortieContainer = (SortieContainer)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SortieContainer");
        }

        try {
            onSortieStartOffListener=(OnSortieStartOffListener)activity;
        }
        catch (ClassCastException e) {
        }
    }

    public String getNoteHeaderId() {
        return null;
    }

    /**
     * Returns the note box's current text, which after loading is the joined server notes rather
     * than the sortie's own note.
     */
    public String getNote() {
        return ((EditText)view.findViewById(R.id.sortie_note)).getText().toString();
    }

    public String getDefectNote() {
        return ((EditText)view.findViewById(R.id.sortie_defect_note)).getText().toString();
    }

    public String getEmail() {
        return ((EditText)view.findViewById(R.id.customer_email)).getText().toString();
    }

    public void callCustomer(View view) {
    }

    /**
     * Only sets the flag. Controls already built stay enabled until populate runs again.
     */
    public void makeReadonly() {
        readOnly = true;
    }

    public void enableDeviceDetermination() {
        Button bDetermineDevice = (Button) view.findViewById(R.id.determine_device);
        bDetermineDevice.setVisibility(View.VISIBLE);
    }

    /**
     * Only virtual appliances start the flow; other kinds do nothing. The GetDeviceInfo dialog is
     * given sortie.Instance, and its positive action reads the serial back from that same object.
     * The result is then checked on the server: a device owned by another customer leads to
     * UpdateDeviceUsage, and a device owned by this customer leads to CompleteDeviceInfo.
     */
    void queryDevice(final Sortie sortie) {
        if (sortie.Instance.Kind == Appliance.ApplianceKind.Virtual) {
            final GetDeviceInfo dialog = new GetDeviceInfo();
            dialog.setAppliance(sortie.Instance);
            Utility.showDialog(dialog, new DialogListener() {
                @Override
                public void onPositive(Object object) {

                    final String serialNumber = sortie.Instance.SerialNumber;

                    // When the serial is the marker literal itself, completion is enabled without
                    // any server query, and the serial is blanked.
                    if (serialNumber == "~NO_DEVICE_SERIAL~") {
                        if (onSortieStartOffListener != null) {
                            onSortieStartOffListener.enableCompletion();
                        }
                        dialog.dismiss();
                        sortie.Instance.SerialNumber = "";
                        return;
                    }

                    final String productCode = sortie.Instance.Product.Code;

                    // A missing serial only shows a warning, and the input dialog stays open for
                    // another try.
                    if (serialNumber == null || serialNumber.length() == 0) {
                        MessageFactory.showMandatory(R.string.serial_number);
                    } else {
                        XSoap soap = new XSoap();
                        MessageFactory.showProgress(R.string.progress_processing);
                        soap.queryDevice(serialNumber, productCode, sortie.Code, new XSoap.XSoapFeed() {
                            @Override
                            public void Succeeded(WebMethodResult result) {
                                if (!result.HasErrors) {
                                    MessageFactory.hideProgress();
                                    Customer customer = (Customer) result.ReturnValue;
                                    // The owner returned by the server is compared by ID with the
                                    // sortie's customer to choose which follow-up dialog to show.
                                    if (!customer.ID.equals(sortie.Customer.ID)) {
                                        final UpdateDeviceUsage udu = new UpdateDeviceUsage();
                                        udu.setData(sortie, customer);
                                        Utility.showDialog(udu, new DialogListener() {
                                            @Override
                                            public void onPositive(Object object) {
                                                if (onSortieStartOffListener != null) {
                                                    onSortieStartOffListener.enableCompletion();
                                                }
                                                udu.dismiss();
                                            }

                                            @Override
                                            public void onNegative() {
                                                // Declining the usage update restarts the whole flow
                                                // with a fresh serial dialog.
                                                queryDevice(sortie);
                                            }
                                        }
                                        );
                                    } else {
                                        final CompleteDeviceInfo cdi = new CompleteDeviceInfo();
                                        cdi.setData(sortie);
                                        Utility.showDialog(cdi, new DialogListener() {
                                            @Override
                                            public void onPositive(Object object) {
                                                if (onSortieStartOffListener != null) {
                                                    onSortieStartOffListener.enableCompletion();
                                                }
                                                cdi.dismiss();
                                            }

                                            @Override
                                            public void onNegative() {
                                            }
                                        }
                                        );
                                    }

                                    // The serial dialog closes only after a successful query. On
                                    // errors it stays open while the result is shown.
                                    dialog.dismiss();
                                } else {
                                    MessageFactory.show(result);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onNegative() {
                }
            }
            );
        }
    }


}
