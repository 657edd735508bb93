/*
 * Drives the call-customers screen as the seed's caller user and checks both the list and what
 * follows an automatic call placed through the back office. customers() logs on and waits until
 * the list has drawn rows. call() finds a sortie by its code in SortieManager.sorties, scrolls
 * that row into view, taps it, picks from its thumbnail and confirms the call. The tests then read
 * the result dialog, the row's enabled state or the AutoCalls records the back office stored.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;

import org.junit.Test;

/** A5: the call customers screen of the seed's caller (T90) and the back office's automatic (IVR) calls. */
public class AutoCallTest extends AppTest
{
    /** Logged on as the caller: main menu → call customers → today's sorties. */
    static ShowCustomersActivity customers()
    {
        ShowAppMenuActivity menu = menu("caller", "kdt9090");
        clickButton(menu, R.string.act_call_customer);
        ShowCustomersActivity customers = next(menu, ShowCustomersActivity.class);
        // getChildCount counts only rows already drawn, so this wait makes sure call() and the
        // tests can reach row views and not just adapter data.
        waitFor(() -> ((ListView) customers.findViewById(R.id.list)).getChildCount() > 0);
        return customers;
    }

    /** Taps the sortie's row, its phone and 10 minutes, and confirms the call; returns the row. */
    static View call(ShowCustomersActivity customers, String code, String name)
    {
        ListView rows = customers.findViewById(R.id.list);
        int i = 0;
        // The loop has no bound, so a code absent from SortieManager.sorties ends in
        // IndexOutOfBoundsException. The index found here is then used as the ListView position.
        while (!SortieManager.sorties.get(i).Code.equals(code))
            i++;
        // An effectively final copy of i, so the lambda below can capture it.
        int at = i;
        rows.setSelection(at);
        waitFor(() -> rows.getFirstVisiblePosition() <= at && at <= rows.getLastVisiblePosition());
        // getChildAt counts only drawn children, so the position is shifted by the first visible
        // one: position 5 with position 3 first on screen gives child 2.
        View row = rows.getChildAt(i - rows.getFirstVisiblePosition());
        rows.performItemClick(row, i, i);
        choose(row.findViewById(R.id.thumbnail), 0);
        shown("Do you want to call " + name + "?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return row;
    }

    @Test
    public void listsTodaysSortiesToCall()
    {
        ListView rows = customers().findViewById(R.id.list);
        // The seed gives the caller four sorties for today.
        assertEquals(4, rows.getAdapter().getCount());
        View first = rows.getChildAt(0);
        assertEquals("S29003", text(first, R.id.title));
        assertEquals("Moda Cad. No:93 Kadıköy/İstanbul", text(first, R.id.detail));
        assertEquals("Ahmet Kara", text(first, R.id.technician));
    }

    @Test
    public void anAcceptedCallOpensTheSortie()
    {
        ShowCustomersActivity customers = customers();
        call(customers, "S29003", "Ahmet Kara");
        shown(customers.getString(R.string.auto_call_result_accepted)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(customers, CompleteServiceActivity.class);
        assertEquals("S29003", SharedData.getCurrent().getActiveSortie().Code);
        // The back office keeps the accepted call with the minutes chosen in call().
        assertEquals("10", backOffice.store().find("AutoCalls", "SortieCode", "S29003").get("Minutes"));
    }

    @Test
    public void aDeclinedOrImpossibleCallDisablesTheRow()
    {
        ShowCustomersActivity customers = customers();
        View row = call(customers, "S29004", "Sibel Uçar");
        shown(customers.getString(R.string.auto_call_result_declined));
        // The row is disabled only after the result arrives, so the test waits rather than
        // asserting at once.
        waitFor(() -> !row.isEnabled());

        View noPhone = call(customers, "S29006", "Levent Er");
        shown("Sortie S29006 has no contact phone to call.");
        waitFor(() -> !noPhone.isEnabled());
    }
}
