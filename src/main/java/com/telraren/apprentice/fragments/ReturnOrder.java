/*
 * Screen fragment for replaced parts awaiting return. Two lists, parts and declinedParts, each
 * back a CustomArrayAdapter built in prepare. Queries never replace these lists; they refill them
 * through rebind, which clears and reloads the list on the UI thread and notifies its adapter.
 * Pending parts load when the view is created and again after a return order is created. The query
 * button loads the parts replaced between the two dates, another button loads declined parts, and
 * tapping a declined part offers an appeal or review photos.
 */
package com.telraren.apprentice.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telraren.adapters.CustomArrayAdapter;
import com.telraren.apprentice.CameraActivity;
import com.telraren.apprentice.R;
import com.telraren.apprentice.dialogs.AppealReturnItem;
import com.telraren.apprentice.dialogs.CreateReturnOrder;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DateControl;
import com.telraren.core.Utility;
import com.telraren.core.ViewPopulator;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.DeclinedPart;
import com.telraren.remote.stubs.ReplacedPart;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * replaced parts to be returned: pending / queried parts, return order creation
 * and the parts declined by the back office (appeal, review photos)
 */
public class ReturnOrder extends Fragment
{
    /**
     * The adapters are built over these same list objects, so the lists are final and only their
     * contents change; a new list would not be seen by its adapter.
     */
    private final List<ReplacedPart> parts = new ArrayList<ReplacedPart>();
    private final List<DeclinedPart> declinedParts = new ArrayList<DeclinedPart>();

    private CustomArrayAdapter<ReplacedPart> partsAdapter;
    private CustomArrayAdapter<DeclinedPart> declinedPartsAdapter;

    private DateControl startDateControl;
    private DateControl endDateControl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frg_return_order, container, false);
        // prepare must run before queryPendingParts, because that query passes partsAdapter to
        // rebind and a null adapter would fail when the reply arrives.
        prepare(rootView);
        queryPendingParts();
        return rootView;
    }

    private void prepare(View root)
    {
        startDateControl = (DateControl) root.findViewById(R.id.start_date);
        endDateControl = (DateControl) root.findViewById(R.id.end_date);

        root.findViewById(R.id.action_query).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MessageFactory.showProgress(R.string.progress_query);
                // Both dates are read from the controls at click time and converted with
                // Utility.toGMTDate; the reply refills parts through rebind.
                new XSoap().queryReplacedParts(Utility.toGMTDate(startDateControl.getTime()),
                        Utility.toGMTDate(endDateControl.getTime()), rebind(parts, partsAdapter, ReplacedPart.class));
            }
        });

        root.findViewById(R.id.action_create_return_order).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createReturnOrder();
            }
        });

        root.findViewById(R.id.action_declined_parts).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MessageFactory.showProgress(R.string.progress_query);
                new XSoap().queryDeclinedParts(rebind(declinedParts, declinedPartsAdapter, DeclinedPart.class));
            }
        });

        // The base ArrayAdapter resource is not what the rows use: CustomArrayAdapter.getView
        // inflates list_row_of_replaced_part and this populator fills it, so the checkbox mirrors
        // part.Checked instead of keeping its own state.
        partsAdapter = new CustomArrayAdapter<ReplacedPart>(getActivity(), android.R.layout.simple_spinner_item,
                R.layout.list_row_of_replaced_part, new ViewPopulator<ReplacedPart>()
        {
            @Override
            public void populateView(int index, View view, ViewGroup parent, ReplacedPart part)
            {
                ((CheckBox) view.findViewById(R.id.part_checked)).setChecked(part.Checked);
                ((TextView) view.findViewById(R.id.part_name)).setText(part.Code + " " + part.Name);
                ((TextView) view.findViewById(R.id.part_quantity)).setText(Integer.toString(part.Quantity));
                ((TextView) view.findViewById(R.id.part_sortie)).setText(part.Sortie);
                ((TextView) view.findViewById(R.id.part_customer)).setText(part.Customer);
                ((TextView) view.findViewById(R.id.part_date)).setText(Utility.toDateString(part.Date));
            }
        }, parts);

        ListView partList = (ListView) root.findViewById(R.id.replaced_part_list);
        partList.setAdapter(partsAdapter);
        partList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap flips the part's Checked flag and redraws the list, so the selection lives
                // in the ReplacedPart objects, not in the row views.
                parts.get(position).toggleChecked();
                partsAdapter.notifyDataSetChanged();
            }
        });

        declinedPartsAdapter = new CustomArrayAdapter<DeclinedPart>(getActivity(), android.R.layout.simple_spinner_item,
                R.layout.list_row_of_message, new ViewPopulator<DeclinedPart>()
        {
            @Override
            public void populateView(int index, View view, ViewGroup parent, DeclinedPart part)
            {
                // The review goes on its own line after the status text, and a missing status
                // shows as empty, so a row can show only the review; the title falls back to the
                // serial number when the Part record is null.
                String review = part.FailureReview != null ? "\n" + part.FailureReview : "";

                ((TextView) view.findViewById(R.id.sender)).setText(part.Part != null ? part.Part.Code + " " + part.Part.Name : part.SerialNumber);
                ((TextView) view.findViewById(R.id.body)).setText((part.StatusText != null ? part.StatusText : "") + review);
                ((TextView) view.findViewById(R.id.date)).setText(Utility.toDateString(part.ReturnDate));
            }
        }, declinedParts);

        ListView declinedList = (ListView) root.findViewById(R.id.declined_part_list);
        declinedList.setAdapter(declinedPartsAdapter);
        declinedList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes declinedParts directly, which holds because the adapter shows
                // that same list in the same order.
                onDeclinedPart(declinedParts.get(position));
            }
        });
    }

    /**
     * Shows progress, then refills parts with the parts still pending; it runs at start and again
     * after a return order is created.
     */
    private void queryPendingParts()
    {
        MessageFactory.showProgress(R.string.progress_query);
        new XSoap().queryPendingReplacedParts(rebind(parts, partsAdapter, ReplacedPart.class));
    }

    private void createReturnOrder()
    {
        final CreateReturnOrder dlg = new CreateReturnOrder();
        // The dialog gets the same GMT-converted interval the query button uses, read from the
        // date controls when the dialog opens.
        dlg.setDateInterval(Utility.toGMTDate(startDateControl.getTime()), Utility.toGMTDate(endDateControl.getTime()));

        Utility.showDialog(dlg, new DialogListener()
        {
            @Override
            public void onPositive(Object data)
            {
                // called from the SOAP thread once the order is created
                ActivityBroker.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Dismissing and requerying run on the UI thread; the requery reloads the
                        // pending list once the order exists.
                        dlg.dismiss();
                        queryPendingParts();
                    }
                });
            }

            @Override
            public void onNegative()
            {
                // Cancel only closes the dialog; nothing is reloaded.
                dlg.dismiss();
            }
        });
    }

    private void onDeclinedPart(final DeclinedPart part)
    {
        // The order of this array fixes the meaning of which below: index 0 appeals, and any other
        // index opens the camera for review photos.
        CharSequence[] actions = { getString(R.string.appeal_return_item), getString(R.string.return_item_photos) };

        new AlertDialog.Builder(getActivity()).setItems(actions, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    AppealReturnItem appeal = new AppealReturnItem();
                    // The appeal dialog receives only the declined record's ID and is shown
                    // through the activity's fragment manager, tagged with its class name.
                    appeal.setRecordId(part.ID);
                    appeal.show(getActivity().getSupportFragmentManager(), AppealReturnItem.class.getName());
                }
                else
                {
                    Intent camera = new Intent(getActivity(), CameraActivity.class);
                    camera.putExtra("subjectType", "ReturnItemReview");
                    // The camera screen receives the subject as a type string plus this record's
                    // ID.
                    camera.putExtra("subjectId", part.ID);
                    startActivity(camera);
                }
            }
        }).show();
    }

    /**
     * @return a feed that shows the reply's records (one T each) in the list
     */
    private static <T> XSoap.XSoapFeedRaw rebind(final List<T> list, final CustomArrayAdapter<T> adapter,
                                                 final Class<T> clazz)
    {
        // The feed captures the list, adapter and record class. Succeeded only posts to the UI
        // thread, where the list is cleared and refilled with every record of type T that
        // Utility.getAll finds in the reply. The ListView reads the list on the UI thread, so the
        // list is changed there too. Progress is hidden here, so each caller shows it before
        // querying.
        return new XSoap.XSoapFeedRaw()
        {
            @Override
            public void Succeeded(final SoapObject result)
            {
                ActivityBroker.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MessageFactory.hideProgress();
                        list.clear();
                        list.addAll(Utility.getAll(result, clazz));
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }
}
