package com.melrivan.asonsvendorportal;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

// Starts the portal stand-in, points the settings at it and starts MainActivity under Robolectric.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    PortalServer portal;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        portal = PortalServer.start(0, "stubs/portal-data.txt");
        String base = "http://127.0.0.1:" + portal.port() + "/";
        System.setProperty("portal.data.url", base + "PortalData.asmx");
        System.setProperty("portal.service.url", base + "service.asmx");
        System.setProperty("portal.upload.url", base + "UploadHandler.ashx");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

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

    String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    void logIn(String userName, String password, boolean saveLogin) {
        ((TextView) view(R.id.editText)).setText(userName);
        ((TextView) view(R.id.editText2)).setText(password);
        ((CheckBox) view(R.id.checkBox)).setChecked(saveLogin);
        ((CheckBox) view(R.id.liabilityCheckBox)).setChecked(true);
        clickText("Login");
    }

    // The view on screen that shows exactly this text
    TextView withText(String text) {
        ArrayList<View> found = new ArrayList<>();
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
