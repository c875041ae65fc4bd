/*
 * Checks the dashboard and the lists opened from it against the portal data file. The server
 * filters each crew's orders by completion, due date, category, status or distance, so the
 * expected counts and order numbers follow from that file and from today's date. The nearby tests
 * grant location and deliver the Dallas fix only after the list has asked for one.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.location.LocationManager;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WorkOrderListsTest extends AppTestBase {

    @Test
    public void dashboardShowsTheCrewsCounts() {
        logIn();
        RelativeLayout counts = view(R.id.woCountLayout);
        List<String> lines = new ArrayList<>();
        // Starts at child 1, skipping the layout's first child, and reads every line after it in
        // layout order.
        for (int i = 1; i < counts.getChildCount(); i++) lines.add(((TextView) counts.getChildAt(i)).getText().toString());
        // View All counts the open orders. A category line appears only when the crew has an open
        // order in it, and the last three lines carry no count.
        assertEquals(Arrays.asList("View All (9)", "New (7)", "Past Due (2)", "Due Today (2)", "Due Tomorrow (2)", "Issues (1)",
                "Not Due Yet (3)", "Construction (1)", "Grass Cuts (2)", "Cleans (2)", "Preservation (1)", "Inspections (2)",
                "Snow Removal (1)", "Nearby Orders", "Active Properties", "Closed Properties"), lines);
    }

    @Test
    public void eachCountListsItsOrdersInTheChosenOrder() {
        logIn();
        clickText("Not Due Yet (3)");
        assertEquals(Arrays.asList("1007", "1008", "1009"), listedOrders());
        backToDashboard();
        ((Spinner) view(R.id.sort_spinner)).setSelection(1);
        idle();
        clickText("View All (9)");
        assertEquals(Arrays.asList("1001", "1002", "1004", "1005", "1008", "1003", "1009", "1006", "1007"), listedOrders());
    }

    @Test
    public void categoryLineListsThatCategory() {
        logIn();
        clickText("Grass Cuts (2)");
        assertEquals("MOW", pref("orderCategory"));
        assertEquals(Arrays.asList("1001", "1006"), listedOrders());
    }

    @Test
    public void nearbyListsOpenOrdersWithin30MilesNearestFirst() {
        grantLocation();
        logIn();
        clickText("Nearby Orders");
        // The list has asked for a location by now; the fix arrives afterwards, as it would on a
        // phone.
        fixInDallas();
        // Only open orders within 30 miles of the fix are listed, nearest first.
        assertEquals(Arrays.asList("1001", "1002", "1004", "1009", "1003"), listedOrders());
        // leaving before the fix comes
        backToDashboard();
        clickText("Nearby Orders");
        backToDashboard();
        // A fix that arrives after the user has left must not replace the dashboard.
        fixInDallas();
        assertTrue(screen() instanceof WOFragment);
    }

    @Test
    public void nearbyWithoutAFixSaysSo() {
        grantLocation();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the app can get no fix at all.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        logIn();
        clickText("Nearby Orders");
        assertEquals("Unable to get location at this time.", toast());
        assertEquals(0, listedOrders().size());
    }

    @Test
    public void activeAndClosedPropertiesOpenAsTheirStatus() {
        logIn();
        clickText("Active Properties");
        assertTrue(screen() instanceof ActiveFragment);
        // Active means still open, with at least one status saved.
        assertEquals(Arrays.asList("1004"), listedOrders());
        openOrder("1004");
        assertEquals("open", pref("wostatus"));
        backToDashboard();
        clickText("Closed Properties");
        assertEquals(Arrays.asList("1010", "1011"), listedOrders());
        openOrder("1011");
        assertEquals("closed", pref("wostatus"));
        // A closed order also opens on CommentsFragment, but with wostatus set to closed.
        assertTrue(screen() instanceof CommentsFragment);
    }

    @Test
    public void openingAnOrderStoresItAndShowsIt() {
        logIn();
        clickText("Due Today (2)");
        openOrder("1004");
        // Later screens read the order from these preferences; SignatureFragment, for one, names
        // its upload after woID.
        assertEquals("1004", pref("woID"));
        assertEquals("77 Oak Ave, Dallas, TX", pref("propAddr"));
        assertEquals("Winterize plumbing", pref("workReq"));
        assertTrue(screen() instanceof CommentsFragment);
    }
}
