package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backoffice.Record;

/** A5: the call customers screen of the seed's caller (T90) and the back office's automatic (IVR) calls. */
public class AutoCallTest extends AppTest
{
    /** Logged on as the caller: main menu → call customers → today's sorties. */
    static ShowCustomersActivity customers()
    {
        Intent started = logOn(startMain(), "caller", "kdt9090", () -> false);
        ShowAppMenuActivity menu = Robolectric.buildActivity(ShowAppMenuActivity.class, started).setup().get();
        waitFor(() -> ShadowToast.showedToast("Parameters updated !"));
        clickButton(menu, R.string.act_call_customer);
        ShowCustomersActivity customers = next(menu, ShowCustomersActivity.class);
        waitFor(() -> ((ListView) customers.findViewById(R.id.list)).getChildCount() > 0);
        return customers;
    }

    /** Taps the sortie's row, its phone and 10 minutes, and confirms the call; returns the row. */
    static View call(ShowCustomersActivity customers, String code, String name)
    {
        ListView rows = customers.findViewById(R.id.list);
        int i = 0;
        while (!SortieManager.sorties.get(i).Code.equals(code))
            i++;
        int at = i;
        rows.setSelection(at);
        waitFor(() -> rows.getFirstVisiblePosition() <= at && at <= rows.getLastVisiblePosition());
        View row = rows.getChildAt(i - rows.getFirstVisiblePosition());
        rows.performItemClick(row, i, i);
        row.findViewById(R.id.thumbnail).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ServicesTest.waitForMessage("Do you want to call " + name + "?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return row;
    }

    @Test
    public void listsTodaysSortiesToCall()
    {
        ListView rows = customers().findViewById(R.id.list);
        assertEquals(4, rows.getAdapter().getCount());
        View first = rows.getChildAt(0);
        assertEquals("S29003", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Moda Cad. No:93 Kadıköy/İstanbul", ((TextView) first.findViewById(R.id.detail)).getText().toString());
        assertEquals("Ahmet Kara", ((TextView) first.findViewById(R.id.technician)).getText().toString());
    }

    @Test
    public void anAcceptedCallOpensTheSortie()
    {
        ShowCustomersActivity customers = customers();
        call(customers, "S29003", "Ahmet Kara");
        ServicesTest.waitForMessage(customers.getString(R.string.auto_call_result_accepted));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(customers, CompleteServiceActivity.class);
        assertEquals("S29003", SharedData.getCurrent().getActiveSortie().Code);
        Record placed = backOffice.store().find("AutoCalls", "SortieCode", "S29003");
        assertEquals("10", placed.get("Minutes"));
        assertEquals("Accepted", backOffice.store().byId("Sorties", "S29003").get("CallResult"));
    }

    @Test
    public void aDeclinedUnansweredOrImpossibleCallDisablesTheRow()
    {
        ShowCustomersActivity customers = customers();
        View row = call(customers, "S29004", "Sibel Uçar");
        ServicesTest.waitForMessage(customers.getString(R.string.auto_call_result_declined));
        waitFor(() -> !row.isEnabled());

        View unanswered = call(customers, "S29005", "Levent Er");
        ServicesTest.waitForMessage(customers.getString(R.string.auto_call_result_noanswer));
        waitFor(() -> !unanswered.isEnabled());

        View noPhone = call(customers, "S29006", "Levent Er");
        ServicesTest.waitForMessage("Sortie S29006 has no contact phone to call.");
        waitFor(() -> !noPhone.isEnabled());
    }
}
