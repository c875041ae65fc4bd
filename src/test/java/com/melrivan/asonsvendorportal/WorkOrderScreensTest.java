/*
 * Walks through the screens of one work order: details, the en-route and arrival prompts,
 * comments, navigation, the status page, statuses, completion and the inspection form. Each test
 * logs in and opens an order from a dashboard list. It then checks what the screen shows and,
 * through portalOrder, what the portal now holds. Expected dates are built with day() relative to
 * today, because the portal data gives start, end and due dates as offsets from the day the server
 * starts.
 */
package com.melrivan.asonsvendorportal;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WorkOrderScreensTest extends AppTestBase {

    static String day(int fromToday) {
        // Uses the portal's M/d/yyyy pattern, without leading zeros, so the strings compare
        // directly; day(-2) is two days ago and day(0) is today.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("M/d/yyyy", Locale.US).format(day.getTime());
    }

    void answerLatestPrompt(String title) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The support AlertDialog keeps its title in appcompat's alertTitle view. The title is
        // checked so that the right prompt is the one accepted.
        assertEquals(title, ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void detailsShowTheOrder() {
        grantLocation();
        logIn();
        openOrder("Due Today (2)", "1004");
        // The fix fills in the current-location line once it arrives.
        fixInDallas();
        assertEquals("KeyCode:1455", text(R.id.textViewKey));
        assertEquals("LockBox:7788", text(R.id.textViewLock));
        assertEquals("Start Date:" + day(-2), text(R.id.textViewStartDate));
        assertEquals("End Date:" + day(3), text(R.id.textViewEndDate));
        assertEquals("Water is off at the street.", text(R.id.commentTxt));
        assertEquals("Current Location: 32.7767,-96.797", text(R.id.textViewLatLong));
        // Opening order 1004 raises no prompt, unlike order 1002 in the next test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anOrderNotYetEnRouteAsksToMarkIt() {
        grantLocation();
        logIn();
        openOrder("Past Due (2)", "1002");
        // The prompt is accepted before any fix exists; the status is saved once the location
        // comes.
        answerLatestPrompt("En Route to Property");
        fixInDallas();
        assertEquals("Status added successfully.", toast());
        // The portal reports "0" for a status never saved, so any other value means En Route was
        // stored.
        assertFalse("0".equals(portalOrder("1002").getEnRoute()));
    }

    @Test
    public void aStartDateAfterTodayKeepsTheStatusPageClosed() {
        logIn();
        openOrder("Due Tomorrow (2)", "1005");
        // A start date after today turns the start date red and blocks the status page.
        assertEquals(Color.RED, ((TextView) view(R.id.textViewStartDate)).getCurrentTextColor());
        clickText("Status Page");
        assertEquals("Work cannot be completed on this order before the start date.", toast());
        assertTrue(screen() instanceof CommentsFragment);
    }

    @Test
    public void addCommentStoresItAndShowsTheComments() {
        logIn();
        openOrder("Due Today (2)", "1004");
        ((TextView) view(R.id.editTextComments)).setText("   ");
        // A comment of spaces only is not sent, so the portal still holds only the comment from
        // the data file.
        clickText("Add Comment");
        assertEquals("Water is off at the street.", portalOrder("1004").getComments());
        ((TextView) view(R.id.editTextComments)).setText("Key left in lockbox.");
        clickText("Add Comment");
        assertEquals("Comment added successfully.", toast());
        assertEquals("", text(R.id.editTextComments));
        // The comments are shown as the portal joins them, one per line.
        assertEquals("Water is off at the street.\nKey left in lockbox.", text(R.id.commentTxt));
    }

    @Test
    public void mapStartsNavigationToTheProperty() {
        logIn();
        openOrder("Due Today (2)", "1004");
        clickText("Map Property");
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        // The address is URL-encoded, with spaces as %20 and commas as %2C; mode=d asks for
        // driving directions.
        assertEquals("google.navigation:q=77%20Oak%20Ave%2C%20Dallas%2C%20TX&mode=d", navigation.getData().toString());
        assertEquals("com.google.android.apps.maps", navigation.getComponent().getPackageName());
        // From here on, Robolectric starts only intents that resolve to an activity. No maps app
        // is installed, so the second press gets the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        clickText("Map Property");
        assertEquals("Please install a maps application", toast());
    }

    @Test
    public void statusPageShowsTheOrderAndWhatIsMissing() {
        grantLocation();
        logIn();
        openOrder("Due Today (2)", "1003");
        clickText("Status Page");
        assertTrue(screen() instanceof StatusFragment);
        assertEquals("Occupancy inspection", text(R.id.textViewWorkReq));
        assertEquals("5 Park Blvd, Plano, TX", text(R.id.textViewAddress));
        assertEquals("Due:" + day(0), text(R.id.textViewDueDate));
        assertTrue(view(R.id.buttonInspect).isEnabled());
        assertEquals("https://inspections.example/forms/1003", pref("inspLink"));
        // Signature stays disabled for this order, while the Inspection Form button is on and its
        // link is already stored.
        assertFalse(view(R.id.buttonSignature).isEnabled());
        // Opening the status page of order 1003 raises the arrival prompt.
        answerLatestPrompt("Arrived at Property");
        fixInDallas();
        assertEquals("Status added successfully.", toast());
        assertFalse("0".equals(portalOrder("1003").getArrived()));
        assertEquals("Current Location: 32.7767,-96.797", text(R.id.editText3));
        clickText("Mark Complete");
        // Without an uploaded photo, the portal refuses completion with this message.
        assertEquals("Photos must be uploaded before this work order can be completed.", toast());
    }

    @Test
    public void signatureIsOnlyForTheNamedClient() {
        logIn();
        openOrder("Due Today (2)", "1004");
        clickText("Status Page");
        assertTrue(view(R.id.buttonSignature).isEnabled());
        // Order 1004 is the other way round: Signature is on and Inspection Form is off.
        assertFalse(view(R.id.buttonInspect).isEnabled());
    }

    @Test
    public void addStatusSavesItWithTheLocation() {
        logIn();
        openOrder("Due Today (2)", "1004");
        clickText("Status Page");
        clickText("Leaving Property");
        // The first press, made without the permission, only asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantLocation();
        clickText("Leaving Property");
        fixInDallas();
        assertEquals("Status added successfully.", toast());
        assertFalse("0".equals(portalOrder("1004").getDeparted()));
    }

    @Test
    public void markCompleteClosesTheOrderOncePhotosAllowIt() throws Exception {
        logIn();
        openOrder("Due Today (2)", "1003");
        // Uploads directly with a name starting "1003-", so the portal counts a photo for order
        // 1003 and then allows completion.
        activity.uploadPhoto(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "1003-12102026_010101.jpg");
        clickText("Status Page");
        clickText("Mark Complete");
        assertEquals("Work Order Complete.", toast());
        assertTrue(portalOrder("1003").getPicsDate().endsWith(day(0)));
        backToDashboard();
        // The order is closed now, so View All drops from 9 to 8 and no longer lists 1003.
        clickText("View All (8)");
        assertFalse(listedOrders().contains("1003"));
        backToDashboard();
        clickText("Closed Properties");
        // Order 1003 now appears next to the orders that were already closed.
        assertEquals(Arrays.asList("1010", "1011", "1003"), listedOrders());
    }

    @Test
    public void inspectionFormLoadsTheStoredLink() {
        logIn();
        openOrder("Due Today (2)", "1003");
        clickText("Status Page");
        clickText("Inspection Form");
        assertTrue(screen() instanceof WebFragmentInspect);
        // The WebView loads the link that the status page stored as inspLink.
        assertEquals("https://inspections.example/forms/1003", shadowOf((WebView) screen().getView()).getLastLoadedUrl());
    }
}
