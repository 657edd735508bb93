/*
 * Logon tests starting from the logon screen. One logs on and checks that the main menu's home
 * text contains the expected name. The other tries a wrong password and then an empty user name,
 * and expects a toast and no next activity each time.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A0.1: log on; the main menu greets the technician by the back office's name. */
public class LogonTest extends AppTest
{
    @Test
    public void logsOnAndGreetsTheTechnician()
    {
        ShowAppMenuActivity menu = menu();
        String home = ((TextView) menu.findViewById(R.id.home_text)).getText().toString();
        assertTrue(home, home.contains("Ali Veli"));
    }

    @Test
    public void aWrongPasswordOrNoUserNameStaysOnTheLogonScreen()
    {
        MainActivity main = startMain();
        for (String user : new String[] { "devuser", "" })
        {
            int toasts = ShadowToast.shownToastCount();
            // The lambda holds the toast count from just before, so logOn returns once a new toast
            // appears. An empty user name is paired with a non-empty password, so that case
            // differs from the wrong-password one only in the name.
            Intent next = logOn(main, user, user.isEmpty() ? "kdt1234" : "wrong", () -> ShadowToast.shownToastCount() > toasts);
            assertNull(next);
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        }
    }
}
