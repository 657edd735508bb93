/*
 * Starts the main activity through the shared test base, asserts that the logon screen has its
 * username and password fields and a Button carrying the login text, then prints the title and the
 * screen's text views.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** Starts the app as its host does and prints what its first screen shows. */
public class StartAppTest extends AppTest
{
    @Test
    public void mainActivityShowsTheLogonScreen()
    {
        MainActivity main = startMain();
        assertNotNull(main.findViewById(R.id.username));
        assertNotNull(main.findViewById(R.id.password));
        java.util.ArrayList<View> logon = new java.util.ArrayList<>();
        // findViewsWithText collects every view in the window whose text contains the login
        // string; get(0) throws if none does.
        main.getWindow().getDecorView().findViewsWithText(logon, main.getString(R.string.action_login), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(logon.get(0) instanceof android.widget.Button);
        System.out.println("Screen: " + main.getTitle());
        print(main.getWindow().getDecorView(), "");
    }

    /**
     * Recurses depth first, two spaces deeper per level; a TextView with empty text prints its
     * hint in brackets, so empty fields still show.
     */
    private static void print(View view, String indent)
    {
        if (view instanceof TextView)
        {
            TextView tv = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
