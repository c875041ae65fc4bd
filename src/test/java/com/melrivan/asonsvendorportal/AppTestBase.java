/*
 * Base of the app's Robolectric tests. Before each test it starts a PortalServer on a free
 * loopback port from stubs/portal-data.txt, sets the three service addresses as system properties
 * and only then builds MainActivity; the server is stopped after the test. The helpers drive the
 * UI by view id or by visible text and idle the main looper after every action, so AsyncTask
 * results, fragment transactions and posted toasts have landed before a test asserts. Tests check
 * the screen through view, text, listedOrders and screen, and check the server through portalOrder
 * or its uploads method.
 */
package com.melrivan.asonsvendorportal;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

import static org.robolectric.Shadows.shadowOf;

// Starts the portal stand-in, points the settings at it and starts MainActivity under Robolectric.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    PortalServer portal;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Port 0 lets the system pick a free port; port() reports the one chosen.
        portal = PortalServer.start(0, "stubs/portal-data.txt");
        String base = "http://127.0.0.1:" + portal.port() + "/";
        System.setProperty("portal.data.url", base + "PortalData.asmx");
        System.setProperty("portal.service.url", base + "service.asmx");
        System.setProperty("portal.upload.url", base + "UploadHandler.ashx");
        // the lists' AsyncTasks run at once; their results come on the main looper, as on a phone
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /**
     * Runs everything queued on the main looper, such as a result posted by an AsyncTask or a
     * toast posted through MessageClass.
     */
    void idle() {
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Idles first so that a toast posted from a callback is on screen before its text is read.
     */
    String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The liability box is always ticked, so only the credentials and the saveLogin flag vary. The
     * button is found by its text, not by its id.
     */
    void logIn(String userName, String password, boolean saveLogin) {
        ((TextView) view(R.id.editText)).setText(userName);
        ((TextView) view(R.id.editText2)).setText(password);
        ((CheckBox) view(R.id.checkBox)).setChecked(saveLogin);
        ((CheckBox) view(R.id.liabilityCheckBox)).setChecked(true);
        clickText("Login");
    }

    void logIn() {
        logIn("jsmith", "secret1", false);
    }

    void grantLocation() {
        // Needed before any action that asks for a location; without it the app requests the
        // permission instead.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // The phone's location fix, given to every request waiting for one
    void fixInDallas() {
        Location dallas = new Location(LocationManager.GPS_PROVIDER);
        dallas.setLatitude(32.7767);
        dallas.setLongitude(-96.797);
        // simulateLocation hands the fix to listeners that are already registered, so call this
        // after the screen that asks for a location is open. The screens then show "Current
        // Location: 32.7767,-96.797".
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(dallas);
        idle();
    }

    void openOrder(String count, String woNum) {
        clickText(count);
        openOrder(woNum);
    }

    // The order as the portal has it now
    StackSite portalOrder(String woNum) {
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("iGldWoNum", woNum);
        // Goes through the app's own WebRequestHandler and SitesXmlPullParser rather than the UI.
        // On this server the call also marks the order as opened, so it no longer counts as New.
        // get(0) fails if the portal returns no order.
        return SitesXmlPullParser.getStackSitesFromFile(WebRequestHandler.ReturnStringFromService("RefreshWorkOrderByGldWoNum", parameters)).get(0);
    }

    // The orders that the list on screen shows
    List<String> listedOrders() {
        ListView list = view(R.id.sitesList);
        List<String> orders = new ArrayList<>();
        // A list that has no adapter yet counts as empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            orders.add(((StackSite) list.getAdapter().getItem(i)).getwoID());
        }
        return orders;
    }

    void openOrder(String woNum) {
        ListView list = view(R.id.sitesList);
        int pos = listedOrders().indexOf(woNum);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        // The order must be listed, or indexOf gives -1.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    void backToDashboard() {
        // Pops one back-stack entry at a time, idling in between, until the container holds
        // WOFragment again.
        while (!(screen() instanceof WOFragment)) {
            activity.getSupportFragmentManager().popBackStackImmediate();
            idle();
        }
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    String pref(String key) {
        // Gives null, not an empty string, when the key was never stored.
        return activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString(key, null);
    }

    // The view on screen that shows exactly this text
    TextView withText(String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the search text, ignoring
        // case, so "Login" could also hit a longer label. Only an exact match is returned, and the
        // first one found wins.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        }
        throw new AssertionError("no view shows " + text);
    }

    void clickText(String text) {
        withText(text).performClick();
        idle();
    }
}
