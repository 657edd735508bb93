/*
 * Base of the screens. Each one is registered with ActivityBroker on create and resume and dropped
 * on destroy, and all of them share one options menu whose items are dispatched here. Printing,
 * the Z report, call-me and the last return report are handled in this class, while camera,
 * contract control, product docs and device history are empty hooks for subclasses. Print data
 * comes back from XSoap through printFeed, which switches to the UI thread before opening the
 * PrintAny dialog.
 */
package com.telraren.core;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.telraren.apprentice.R;
import com.telraren.apprentice.dialogs.PrintAny;
import com.telraren.apprentice.dialogs.ZReport;
import com.telraren.apprentice.interfaces.SortieContainer;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

/**
 * Base of the screens: registers them with the ActivityBroker and owns the shared options menu.
 * Subclasses toggle the menu items in onPrepareOptionsMenu and override the on* hooks.
 */
public class FragmentActivityBase extends FragmentActivity
{
    /**
     * One bundle per activity instance; it is not saved with the instance state.
     */
    private final Bundle transporterBundle = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registering before super.onCreate makes this activity current even for work started
        // during creation, such as fragments restored by the superclass.
        ActivityBroker.getInstance().activate(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Resuming moves the activity back to the end of the broker's list, so returning from
        // another screen makes it current again.
        ActivityBroker.getInstance().activate(this);
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        ActivityBroker.getInstance().destroyed(this);
        super.onDestroy();
    }

    /**
     * @return the bundle dialogs use to hand data back to this activity
     */
    public Bundle getTransporterBundle()
    {
        return transporterBundle;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Each handled item returns true, and unknown ids fall through to the superclass.
        if (id == R.id.mac_print)
            onPrinting();
        else if (id == R.id.mac_call_me)
            callMe();
        else if (id == R.id.mac_z_report)
            showZReport(null);
        else if (id == R.id.mac_last_return_report)
        {
            MessageFactory.showProgress(R.string.progress_processing);
            // The item's title becomes the print dialog's title; the progress shown here is hidden
            // by the feed on success.
            new XSoap().getLastReturnReport(printFeed(item.getTitle().toString()));
        }
        else if (id == R.id.mac_camera)
            onOpeningCamera();
        else if (id == R.id.mac_contract_control)
            onContractControl();
        else if (id == R.id.mac_product_docs)
            onShowProductDocs();
        else if (id == R.id.mac_last_sorties)
            onShowDeviceHistory();
        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    public void setMenuItemVisibility(Menu menu, int itemId, boolean visible)
    {
        // The id must exist in the inflated menu, since findItem's result is used directly.
        menu.findItem(itemId).setVisible(visible);
    }

    public void setMenuItemState(Menu menu, int itemId, boolean enabled)
    {
        menu.findItem(itemId).setEnabled(enabled);
    }

    /**
     * opens the Z report dialog (options menu and the main menu's Z report button)
     */
    public void showZReport(View view)
    {
        new ZReport().show(getSupportFragmentManager(), ZReport.class.getName());
    }

    /**
     * prints the receipt of the sortie screen's sortie, elsewhere of the active sortie
     */
    public void onPrinting()
    {
        // A screen that implements SortieContainer prints its own sortie and stops here.
        if (this instanceof SortieContainer)
        {
            ((SortieContainer) this).printSortie();
            return;
        }
        // Anywhere else, the receipt of SharedData's active sortie is requested and titled with
        // the customer's full name and the sortie code, so an active sortie has to exist.
        final Sortie sortie = SharedData.getCurrent().getActiveSortie();
        new XSoap().getSortieReceipt(sortie.Code, 1, printFeed(sortie.Customer.FullName + " / " + sortie.Code));
    }

    /**
     * asks the back office to call the technician
     */
    public void callMe()
    {
        new XSoap().sayIdle(new XSoap.XSoapFeed()
        {
            @Override
            public void Succeeded(WebMethodResult result)
            {
                // The reply is shown as it is, whether it succeeded or holds errors.
                MessageFactory.show(result);
            }
        });
    }

    public void onOpeningCamera()
    {
    }

    public void onContractControl()
    {
    }

    public void onShowProductDocs()
    {
    }

    public void onShowDeviceHistory()
    {
    }

    /**
     * @return a feed that opens the print dialog for the text it receives
     */
    private XSoap.XSoapFeedPrimitive printFeed(final String title)
    {
        return new XSoap.XSoapFeedPrimitive()
        {
            @Override
            public void Succeeded(final Object result)
            {
                // A null reply means there is nothing to print, and this path returns before the
                // UI-thread step.
                if (result == null)
                {
                    MessageFactory.showError(R.string.no_data_to_print);
                    return;
                }
                // This is the activity's own runOnUiThread, so the dialog opens on this screen's
                // fragment manager.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MessageFactory.hideProgress();
                        openPrintDialog(title, result.toString());
                    }
                });
            }

            @Override
            public void Failed(Exception ex)
            {
                // A failed call is reported through MessageFactory.showException.
                MessageFactory.showException(ex);
            }
        };
    }

    /**
     * opens the print dialog for the given text
     */
    public void openPrintDialog(String title, String content)
    {
        PrintAny printer = new PrintAny();
        printer.setPrintWhat(title);

        // PrintEvent is an inner class of PrintAny, so it is created through this dialog instance;
        // the listener returns that same event every time it is asked.
        final PrintAny.PrintEvent pe = printer.new PrintEvent(content);

        printer.setOnPrintListener(new PrintAny.OnPrintListener()
        {
            @Override
            public PrintAny.PrintEvent getPrintData()
            {
                return pe;
            }
        });

        // Tagged with PrintAny's full class name.
        printer.show(getSupportFragmentManager(), "com.telraren.apprentice.dialogs.PrintAny");
    }
}
