/*
 * Checks that the users screen, once loaded, has one table row per user of the demo account, two
 * in this data. Each row's four text views are joined with " | " for comparison.
 */
package com.dornevia.jchavez17.smarttrack;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class UsersTest extends AppTestBase {

    @Test
    public void usersScreenListsTheCompanysUsers() {
        logIn("demo", "demo123");
        UsersActivity screen = Robolectric.buildActivity(UsersActivity.class).setup().get();
        settle();

        ViewGroup table = screen.findViewById(R.id.usersTableLayout);
        assertEquals(2, table.getChildCount());
        assertEquals("Laura Garza Treviño | demo | ID 1 | 5 Equipos", row(table, 0));
        assertEquals("Jorge Villarreal Cantú | supervisor | ID 2 | 3 Equipos", row(table, 1));
    }

    private static String row(ViewGroup table, int index) {
        ViewGroup row = (ViewGroup) table.getChildAt(index);
        // Fields are read by view id, not by position, so their order inside the row does not
        // matter. "ID 1" and "5 Equipos" show the text the screen adds around the id and the
        // device count.
        return ((TextView) row.findViewById(R.id.userFullNameTextView)).getText() + " | "
                + ((TextView) row.findViewById(R.id.userNameTextView)).getText() + " | "
                + ((TextView) row.findViewById(R.id.userIdTextView)).getText() + " | "
                + ((TextView) row.findViewById(R.id.userDevicesTextView)).getText();
    }
}
