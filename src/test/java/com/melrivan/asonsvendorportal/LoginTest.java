/*
 * Checks the login screen against the credentials in the portal data. A valid pair stores the crew
 * id and opens the dashboard. Each refused attempt raises its own toast and leaves LoginFragment
 * showing. A saved login is filled into a fresh activity, and Clear empties both fields.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    @Test
    public void rightCredentialsStoreCrewAndShowDashboard() {
        logIn("jsmith", "secret1", false);
        // 101 is the crew id the portal answers for this user name and password.
        assertEquals("101", activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("crewID", ""));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WOFragment);
    }

    @Test
    public void refusedLogins() {
        logIn("jsmith", "wrong", false);
        assertEquals("Username or password is invalid.", toast());
        logIn("", "", false);
        assertEquals("No login information", toast());
        ((CheckBox) view(R.id.liabilityCheckBox)).setChecked(false);
        clickText("Login");
        assertEquals("You must accept the liability waiver to continue.", toast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void savedLoginIsFilledInOnTheNextLoginScreen() {
        logIn("mlopez", "secret2", true);
        // The new activity reads the login saved in the same application's preferences, which last
        // for the whole test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("mlopez", text(R.id.editText));
        assertEquals("secret2", text(R.id.editText2));
        assertTrue(((CheckBox) view(R.id.checkBox)).isChecked());
    }

    @Test
    public void clearEmptiesBothFields() {
        ((TextView) view(R.id.editText)).setText("mlopez");
        ((TextView) view(R.id.editText2)).setText("secret2");
        clickText("Clear");
        assertEquals("", text(R.id.editText));
        assertEquals("", text(R.id.editText2));
    }
}
