package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telraren.apprentice.dialogs.AuthorizeDevice;
import com.telraren.apprentice.dialogs.ChangePassword;
import com.telraren.data.DataChangeNotifier;
import com.telraren.data.ParameterManager2;
import com.telraren.data.SortieManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backoffice.Record;

/** A0.2-A0.7, A0.9: forced password change, device registration, lookup sync, the polls, reading messages. */
public class StartupTest extends AppTest
{
    /** A0.2: chief must change the password first (both entries must match); then the new one logs on. */
    @Test
    public void aForcedPasswordChangeThenLogsOnWithTheNewPassword()
    {
        MainActivity main = startMain();
        String tag = ChangePassword.class.getName();
        // The lambda tests whether the ChangePassword fragment is attached under its class-name
        // tag, the same tag that dialog() then looks up.
        logOn(main, "chief", "first123", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = dialog(main, tag);
        ((EditText) dialog.findViewById(R.id.new_password)).setText("chief2024");
        ((EditText) dialog.findViewById(R.id.new_password_repeat)).setText("chief2042");
        // The two entries differ (chief2024 against chief2042), so the mismatch message must show
        // and the stored password must still be first123.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(main.getString(R.string.passwords_donot_match));
        assertEquals("first123", backOffice.store().find("Technicians", "UserName", "chief").get("Password"));

        ((EditText) dialog.findViewById(R.id.new_password_repeat)).setText("chief2024");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both must hold: the confirmation is shown and the fragment is gone, so the next logon
        // starts with no dialog left open.
        waitFor(() -> showing("Your password has been changed") != null
                && main.getSupportFragmentManager().findFragmentByTag(tag) == null);
        Intent next = logOn(main, "chief", "chief2024", () -> false);
        assertEquals(ShowAppMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A0.3: an unknown device opens AuthorizeDevice; the SMS code registers it and the logon then works. */
    @Test
    public void anUnknownDeviceIsRegisteredWithTheSmsCode()
    {
        MainActivity main = startMain();
        // A fixed ANDROID_ID for this device, which the registration warning must quote in the
        // check below.
        android.provider.Settings.Secure.putString(main.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "358240059999990");
        String tag = AuthorizeDevice.class.getName();
        logOn(main, "devuser", "kdt1234", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = dialog(main, tag);
        String info = text(dialog.getWindow().getDecorView(), R.id.registration_warning);
        assertTrue(info, info.contains("358240059999990"));
        ((EditText) dialog.findViewById(R.id.sms_code)).setText("123456");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> showing("This device is now registered") != null
                && main.getSupportFragmentManager().findFragmentByTag(tag) == null);

        Intent next = logOn(main, "devuser", "kdt1234", () -> false);
        assertEquals(ShowAppMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A0.4: the first start fetches every lookup file; a later start only AppSettings and PaymentMethods. */
    @Test
    public void theMenuSyncsTheLookupFiles()
    {
        ShowAppMenuActivity menu = menu();
        // After the first menu start every name in XFiles must have its file, and the backward
        // hours must be 2.
        for (String x : ParameterManager2.XFiles)
            assertTrue(x, file(ParameterManager2.getFileName(x)).exists());
        assertEquals(2, SortieManager.getAllowedBackwardHours());

        // Deleting these three files and setting the hours to -1 makes a second start observable:
        // the wait ends when the hours are 2 again, PaymentMethods.xml must come back and
        // Products.xml must stay missing.
        for (String x : new String[] { "AppSettings", "PaymentMethods", "Products" })
            file(x + ".xml").delete();
        SortieManager.setAllowedBackwardHours(-1);
        Robolectric.buildActivity(ShowAppMenuActivity.class, menu.getIntent()).setup();
        waitFor(() -> SortieManager.getAllowedBackwardHours() == 2);
        assertTrue(file("PaymentMethods.xml").exists());
        assertFalse(file("Products.xml").exists());

        // a lookup that the back office answers with a SOAP fault: its message shows and the sync goes on
        backOffice.store().settings.put("fault", "GetXMLForPaymentMethods");
        try
        {
            SortieManager.setAllowedBackwardHours(-1);
            Robolectric.buildActivity(ShowAppMenuActivity.class, menu.getIntent()).setup();
            waitFor(() -> SortieManager.getAllowedBackwardHours() == 2
                    && ShadowToast.showedToast("Server was unable to process request. ---> GetXMLForPaymentMethods failed."));
        }
        finally
        {
            backOffice.store().settings.remove("fault");
        }
    }

    /** A0.5-A0.7 and A0.9: the polls badge the menu, show and keep the messages, run a server command. */
    @Test
    public void thePollsBadgeTheMenuAndShowTheMessages() throws Exception
    {
        Record remind = null;
        for (Record r : backOffice.store().lookup("AppSettings").kids)
            if ("HourOfDayToRemindReturnOrder".equals(r.get("Key")))
                remind = r;
        String hour = remind.get("Value");
        remind.set("Value", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        ActivityController<ShowAppMenuActivity> controller;
        try
        {
            Intent started = logOn(startMain(), "nightshift", "night123", () -> false);
            DataChangeNotifier.receivingNotifier().clear();   // other tests' transfers (one app process per test run)
            controller = Robolectric.buildActivity(ShowAppMenuActivity.class, started).setup();
            String reminder = controller.get().getString(R.string.you_have_pending_replaced_parts);
            // All four must hold before the wait ends: the stock-count message, the reminder, the
            // server command's result, and at least one receiving notification.
            waitFor(() -> showing("Your van stock count is on Friday.") != null && showing(reminder) != null
                    && showing("System Command executed successfully!") != null
                    && !DataChangeNotifier.receivingNotifier().getAll().isEmpty());
        }
        finally
        {
            remind.set("Value", hour);
        }
        ShowAppMenuActivity menu = controller.pause().resume().get();   // back on the menu
        assertEquals("1", badge(menu, R.id.act_inventory));
        assertEquals("1", badge(menu, R.id.act_replaced_parts));
        assertTrue(backOffice.store().byId("Messages", "MSG2").is("Read"));
        assertTrue(backOffice.store().byId("Messages", "MSG3").is("Read"));
        String kept = new String(Files.readAllBytes(file("Messages.xml").toPath()), "UTF-8");
        assertTrue(kept, kept.contains("MSG2") && !kept.contains("MSG3"));

        menu.findViewById(R.id.act_messages).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last row of the messages dialog is built straight from the adapter; it must be the
        // Friday stock-count message from Dispatch.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Your van stock count is on Friday.", text(row, R.id.body));
        assertEquals("Dispatch", text(row, R.id.sender));
    }

    /**
     * Resolves a name in the app's files directory, where the synced lookups and Messages.xml are
     * checked.
     */
    private static File file(String name)
    {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** A0.5: the receivings poll badges the menu while it shows, also once the menu is recreated (e.g. turned). */
    @Test
    public void theReceivingsPollBadgesARecreatedMenu()
    {
        Intent started = logOn(startMain(), "devuser", "kdt1234", () -> false);
        ActivityController<ShowAppMenuActivity> controller = Robolectric.buildActivity(ShowAppMenuActivity.class, started).setup();
        DataChangeNotifier.receivingNotifier().clear();
        // menu is the recreated instance; its inventory badge must appear even though the notifier
        // was emptied before recreate().
        ShowAppMenuActivity menu = controller.recreate().get();
        waitFor(() -> badge(menu, R.id.act_inventory) != null);
    }
}
