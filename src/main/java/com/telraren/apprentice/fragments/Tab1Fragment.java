/*
 * Shows one service visit (the sortie supplied by the hosting activity) on a tab: customer,
 * appliance, warranty, contract, status, address, time slot and timestamps. populate fills every
 * view from the shared Sortie and wires click handlers, and those handlers call XSoap web methods
 * and write accepted changes back into the same Sortie object. Serial-number edits, planned-time
 * changes and time-slot changes all modify that shared Sortie, so the container and other tabs see
 * them. XSoap callbacks post to the main looper or use runOnUiThread before touching views, and
 * makeReadonly only has effect if it is called before the view is created.
 */
package com.telraren.apprentice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telraren.apprentice.R;
import com.telraren.apprentice.dialogs.ChangeAddress;
import com.telraren.apprentice.dialogs.RequestUpgrade;
import com.telraren.apprentice.interfaces.SortieContainer;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.BinaryFileHelper;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.Appliance;
import com.telraren.remote.stubs.NVP;
import com.telraren.remote.stubs.SLA;
import com.telraren.remote.stubs.ServiceRequestType;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.StructuralAddress;
import com.telraren.remote.stubs.WebMethodResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class Tab1Fragment extends Fragment implements TimePickerDialog.OnTimeSetListener {
    /**
     * Set in onAttach and read by every method that needs the sortie, so the fragment cannot work
     * until it is attached.
     */
    private SortieContainer sortieContainer;
    private View view;
    private TextView addressView = null;
    private TextView sortieStatusView;
    private TextView timeSlotView;
    /**
     * Last product code looked up from the serial field, so that typing which keeps the same code
     * does not send another verification request.
     */
    private String productCode = null;
    private ChangeAddress cadFragment = null;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Read only inside populate, so it affects the address button only when set before
     * onCreateView runs.
     */
    private boolean readOnly = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container the fragment shows no UI, inflates nothing and leaves the view
        // field unset.
        if (container == null) {
            return null;
        }

        // The view field must be assigned before populate, because populate looks up some buttons
        // through this.view instead of its parameter.
        view = inflater.inflate(R.layout.tab_frag1_layout, container, false);
        populate(view);

        return view;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        try
        {
            // Any hosting activity must implement SortieContainer; otherwise attaching fails at
            // once with a message naming the activity.
            sortieContainer = (SortieContainer) a;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(a.toString() + " must implement SortieContainer");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after a 100 ms delay so layout has run and getTop values are real; it then lines up
        // the contract-terms button's top margin with the current-contract text.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TextView contractView = view.findViewById(R.id.appliance_current_contract);
                int rel = getRelativeTop(contractView);

                View contractTerms = Tab1Fragment.this.view.findViewById(R.id.contract_terms);
                FrameLayout.LayoutParams termsParams = (FrameLayout.LayoutParams)contractTerms.getLayoutParams();
                // Margins are left, top, right, bottom, so only the top is taken from the measured
                // offset.
                termsParams.setMargins(0, rel, 8, 0);
                contractTerms.setLayoutParams(termsParams);
            }
        }, 100);
    }

    /**
     * Adds each ancestor's getTop until the parent is the fragment root, giving the offset from
     * the root's top; e.g. tops of 20 and 40 give 60. The view must lie inside the fragment's
     * root.
     */
    private int getRelativeTop(android.view.View myView) {
        if (myView.getParent() == view) {
            return myView.getTop();
        } else {
            return myView.getTop() + getRelativeTop((android.view.View) myView.getParent());
        }
    }

    public void populate(View view) {
        // Define and get references to the view controls
        final Sortie sortie = sortieContainer.getSortie();
        ((TextView) view.findViewById(R.id.sortie_code)).setText(sortie.Code);
        ((TextView) view.findViewById(R.id.sortie_type)).setText(sortie.ServiceRequestType);

        TextView customerCode = view.findViewById(R.id.customer_code);
        customerCode.setText(sortie.Customer.Code);
        TextView customerName = view.findViewById(R.id.customer_name);
        customerName.setText(sortie.Customer.FullName);
        // A non-empty segment recolours the customer code and name and makes tapping either one
        // show the segment text as a warning.
        final String segment = sortie.Customer.Segment;
        if (segment != null && segment.length() > 0) {
            customerCode.setTextColor(0xffffff00);
            customerCode.setBackgroundColor(0xffff0000);
            customerName.setTextColor(0xffffff00);
            customerName.setBackgroundColor(0xffff0000);

            OnClickListener l = new OnClickListener() {
                public void onClick(View arg0) {
                    MessageFactory.showWarning(segment);
                }
            };

            customerCode.setOnClickListener(l);
            customerName.setOnClickListener(l);
        }


        EditText etSerNumber = view.findViewById(R.id.serial_num);
        if (sortie.Instance != null) {
            String dtString = Utility.toDateString(sortie.Instance.GuaranteedUntil);
            // Each date line is filled only when the formatted date is non-empty, so the layout's
            // default text stays for missing dates.
            if (dtString.length() > 0) {
                ((TextView) view.findViewById(R.id.appliance_warranty_end_date)).setText(
                        String.format("%s  (%s : %d)", dtString, getResources().getString(R.string.device_age), sortie.Instance.Age));
            }
            dtString = Utility.toDateString(sortie.Instance.LastAgreementDate);

            if (dtString.length() > 0)
                ((TextView) view.findViewById(R.id.appliance_last_contract_end_date)).setText(
                        String.format("%s  (%d)", dtString, sortie.Instance.RemainingMaintenances));
            if (sortie.Instance.CurrentAgreement != null) {
                ((TextView) view.findViewById(R.id.appliance_current_contract)).setText(
                        sortie.Instance.CurrentAgreement.SLA.Name);
            }
            ((TextView) view.findViewById(R.id.appliance_last_maintenance_date)).setText(
                    Utility.toDateString(sortie.Instance.LastMaintenanceDate));

            etSerNumber.setText(sortie.Instance.SerialNumber);
        }

        // Editing is allowed for activations, or for an inactive, non-virtual appliance on a
        // works-against-payment request.
        boolean canEdit = sortie.IsActivation ||
                (!sortie.Instance.isActive() && sortie.Type == ServiceRequestType.WorksAgainstPayment
                        && sortie.Instance.Kind != Appliance.ApplianceKind.Virtual);

        etSerNumber.setEnabled(canEdit);

        final TextView applianceText = view.findViewById(R.id.appliance_type);
        if (canEdit) {
            etSerNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                    String appliance = s.toString();
                    String pcode;
                    // Only input longer than 16 characters is looked up. For a 17-character
                    // serial, characters 6 through 15 are the candidate product code, with any '<'
                    // removed. Exactly 16 characters counts as too short and clears the type
                    // label.
                    if (appliance.length() > 16)
                    {
                        pcode = appliance.substring(6, 16).replace("<", "");
                        if (!pcode.equals(productCode)) {
                            productCode = pcode;
                            // The verification result arrives through a callback and the label is
                            // set by posting to the main looper, so the view is only touched on
                            // the UI thread.
                            new XSoap().verifySerialNumber(appliance, result -> {
                                if (result != null) {
                                    NVP product = new NVP(result);
                                    new Handler(Looper.getMainLooper()).post(() -> applianceText.setText(product.Text));
                                }
                            });
                        }
                    } else {
                        productCode = null;
                        new Handler(Looper.getMainLooper()).post(() -> applianceText.setText(""));
                    }

                    // Every keystroke stores the raw text on the shared appliance, whether or not
                    // a lookup ran.
                    sortie.Instance.SerialNumber = appliance;
                }
            });
        } else {
            applianceText.setText(sortie.Instance.Product.Name);
        }

        sortieStatusView = view.findViewById(R.id.sortie_status);
        sortieStatusView.setText(sortie.Status);

        addressView = view.findViewById(R.id.appliance_address);
        addressView.setText(sortie.Instance.Address);
        // The address view is cast to Button, so the layout must declare it as a button.
        Utility.setSvgTo(R.drawable.svg_placeholder, (Button) addressView);
        timeSlotView = view.findViewById(R.id.sortie_time_slot);

        final FragmentManager fm = getActivity().getSupportFragmentManager();
        addressView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView textView = (TextView) v;
                // Tapping the address first fetches the structured address for this appliance;
                // only on success does the ChangeAddress dialog open with the address and the
                // tapped view.
                XSoap.XSoapFeedRaw feed = new XSoap.XSoapFeedRaw() {
                    @Override
                    public void Succeeded(SoapObject result) {
                        StructuralAddress addr = new StructuralAddress(result);
                        cadFragment = new ChangeAddress();
                        cadFragment.setAddress(sortie.Instance.ID, addr, textView);

                        cadFragment.show(fm, "CAD");
                    }
                };

                new XSoap().getStructuralAddress(sortie.Instance.ID, feed);
            }
        });

        boolean hasTimeSlot = sortie.TimeSlot != null;
        if (hasTimeSlot) {
            timeSlotView.setText(sortie.TimeSlot);
        }

        TextView tv = view.findViewById(R.id.creation_time);
        tv.setText(Utility.toDateTimeString(sortie.CreateDateTime));
        tv = view.findViewById(R.id.request_time);
        tv.setText(Utility.toDateTimeString(sortie.RequestDateTime));

        if (readOnly) {
            addressView.setEnabled(false);
        }

        // An upgrade offer takes priority: the gas opening document button is shown only for
        // activations where no upgrade is offered.
        if (sortie.Instance.OfferUpgrade) {
            Button btn = this.view.findViewById(R.id.request_upgrade);
            Utility.setSvgTo(R.drawable.svg_boiler, btn);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    new RequestUpgrade().show(fragmentManager, "RequestUpgrade");
                }
            });
        } else if (sortie.IsActivation) {
            Button btnGasCC = this.view.findViewById(R.id.gas_opening_document);
            Utility.setSvgTo(R.drawable.svg_gas_station, btnGasCC);
            btnGasCC.setVisibility(View.VISIBLE);
            btnGasCC.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Old cached GasCC files are pruned before the cache is searched, so a recent
                    // download for this sortie is reopened without a network call.
                    BinaryFileHelper.deleteOlderThan("^GasCC", 1);
                    File f = BinaryFileHelper.findFile("GasCC" + sortie.Code);
                    if (f != null) {
                        // The extension keeps its leading dot (".pdf") for openFile, while the
                        // MIME lookup needs it without the dot ("pdf").
                        String ext = f.getName().substring(f.getName().lastIndexOf("."));
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
                        Utility.openFile(f, mime, ext);
                        return;
                    }

                    XSoap.XSoapFeedPrimitive feed = new XSoap.XSoapFeedPrimitive() {
                        @Override
                        public void Succeeded(Object object) {
                            if (object == null)
                                return;

                            String value = object.toString();
                            if (value.length() == 0)
                                return;

                            // The server value is "mimetype|base64 data". The MIME prefix picks
                            // the extension, and unknown types get ".none". For example
                            // "application/pdf|<data>" is saved as GasCC plus the sortie code plus
                            // ".pdf".
                            String[] parts = value.split("\\|");
                            String ext = ".tiff";
                            if (parts[0].startsWith("application/pdf"))
                                ext = ".pdf";
                            else if (parts[0].startsWith("image/pjpeg") || parts[0].startsWith("image/jpeg"))
                                ext = ".jpg";
                            else if (parts[0].startsWith("image/x-png") || parts[0].startsWith("image/png"))
                                ext = ".png";
                            else if (parts[0].startsWith("image/tiff") || parts[0].startsWith("image/vnd.ms-modi")) {
                                ext = ".tiff";
                            } else if (parts[0].startsWith("image/bmp"))
                                ext = ".bmp";
                            else if (parts[0].startsWith("application/vnd.ms-excel"))
                                ext = ".xls";
                            else if (parts[0].startsWith("application/msword"))
                                ext = ".doc";
                            else
                                ext = ".none";
                            byte[] binary = Base64.decode(parts[1], Base64.DEFAULT);
                            String fileName = "GasCC" + sortie.Code + ext;
                            BinaryFileHelper.writeToFile(fileName, binary);
                            // The written file is looked up again by name and opened only if it
                            // now exists, using the server's MIME type rather than one inferred
                            // from the extension.
                            File f = BinaryFileHelper.getFile(File.separator + fileName);
                            if (f.exists())
                                Utility.openFile(f, parts[0], ext);
                        }

                        @Override
                        public void Failed(Exception e) {
                            MessageFactory.showException(e);
                        }
                    };
                    new XSoap().getCommisioningDocument(sortie.Code, feed);
                }
            });
        }

        // A current agreement shows the terms button. Partial coverage changes both the icon and
        // the contract text colour, and tapping shows the labour and material discounts.
        if (sortie.Instance.CurrentAgreement != null) {
            final SLA sla = sortie.Instance.CurrentAgreement.SLA;
            Button btn = this.view.findViewById(R.id.contract_terms);
            Utility.setSvgTo(sla.coversPartial() ? R.drawable.svg_warranty_partial : R.drawable.svg_warranty, btn);

            if (sla.coversPartial()) {
                ((TextView)this.view.findViewById(R.id.appliance_current_contract))
                .setTextColor(Color.parseColor("#AA0000"));
            }

            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageFactory.showInfo(getResources().getString(R.string.contract_terms,
                            sla.DiscountOnLabor, sla.DiscountOnMaterial));
                }
            });
        }
    }

    /**
     * Changes only the hour and minute of the planned start and keeps its date. If the picked time
     * equals the current one, e.g. 09:30 picked for 09:30, no request is sent.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        final Sortie sortie = sortieContainer.getSortie();
        final Calendar c = Calendar.getInstance();
        c.setTime(sortie.PlannedStartDateTime);
        if (c.get(Calendar.HOUR_OF_DAY) == hour && c.get(Calendar.MINUTE) == minute)
            return;

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);

        // The server receives the time converted to GMT by Utility, while the local sortie keeps
        // the Calendar's local time.
        Date dt = Utility.toGMTDateTime(c);

        MessageFactory.showProgress(R.string.progress_processing);

        new XSoap().
                updatePlannedTime(sortie.Code, dt, new XSoap.XSoapFeed() {
                    @Override
                    public void Succeeded(WebMethodResult result) {
                        // The local planned time changes only when the server reports no errors;
                        // the result message is shown either way.
                        if (!result.HasErrors)
                            sortie.PlannedStartDateTime = c.getTime();
                        MessageFactory.show(result);
                    }
                });
    }

    /**
     * Shows the result of a planned-time change through MessageFactory.
     */
    void changePlannedTimeOnUI(WebMethodResult result) {
        MessageFactory.show(result);
        sortieContainer.getSortie();
    }

    /**
     * Copies the edited serial number and, if the type spinner is visible, the chosen product into
     * the given appliance. Virtual appliances and sorties whose device was unknown are left
     * untouched.
     */
    public void populateAppliance(Appliance appliance) {
        if (appliance.Kind == Appliance.ApplianceKind.Virtual || sortieContainer.getSortie().WasDeviceUnknown) {
            return;
        }

        EditText serialNumberText = view.findViewById(R.id.serial_num);
        appliance.SerialNumber = serialNumberText.getText().toString();
        Spinner applianceTypeSpinner = view.findViewById(R.id.appliance_type_spinner);
        if (applianceTypeSpinner != null && applianceTypeSpinner.getVisibility() == View.VISIBLE) {
            // Spinner items are pairs of (name, code). A visible spinner with nothing selected
            // clears both product fields instead of keeping the old values.
            Pair<String, String> p = (Pair<String, String>) applianceTypeSpinner.getSelected();
            if (p != null) {
                appliance.Product.Code = p.second;
                appliance.Product.Name = p.first;
            }
            else {
                appliance.Product.Code = null;
                appliance.Product.Name = null;
            }
        }
    }

    public void makeReadonly() {
        readOnly = true;
    }

    /**
     * Fetches the available time slots behind an activity indicator. Progress is hidden on any
     * success callback, but the picker opens only when a result came back.
     */
    public void onShowTimeSlots() {
        XSoap xSoap = new XSoap();
        Utility.showActivityIndicator(getActivity());
        xSoap.getTimeSlots(new XSoap.XSoapFeedRaw() {
            @Override
            public void Succeeded(SoapObject result) {
                MessageFactory.hideProgress();

                if (result != null) {
                    // Converted off the UI thread and captured as final so the UI-thread runnable
                    // can pass the list to the dialog.
                    final List<NVP> nvps = Utility.getAll(result, NVP.class);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTimeSlots(nvps);

                        }
                    });
                }
            }
        });
    }

    void showTimeSlots(List<NVP> slots) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.op_messages);

        // Texts are added in the same order as the slots, so the dialog's "which" index points to
        // the matching slot text.
        final List<CharSequence> slotTexts = new ArrayList<CharSequence>();
        for (int i = 0; i < slots.size(); i++)
            slotTexts.add(slots.get(i).Text);

        ListAdapter adapter = new ArrayAdapter<CharSequence>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, slotTexts);

        ((ArrayAdapter) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String timeSlot = slotTexts.get(which).toString();
                // A picked slot is sent only after the user confirms the warning naming that slot.
                MessageFactory.confirm(R.string.time_slot_change, getResources().getString(R.string.time_slot_change_warning, timeSlot), new MessageFactory.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        MessageFactory.showProgress(R.string.progress_processing);
                        new XSoap().updateSortieTimeSlot(sortieContainer.getSortie().Code, timeSlot, new XSoap.XSoapFeed() {
                            @Override
                            public void Succeeded(WebMethodResult result) {
                                MessageFactory.show(result);
                                // The shared sortie and the label are updated only when the server
                                // reports no errors; the label change goes through runOnUiThread
                                // because this callback may arrive off the UI thread.
                                if (!result.HasErrors) {
                                    sortieContainer.getSortie().TimeSlot = timeSlot;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            timeSlotView.setText(timeSlot);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
        builder.show();
    }
}
