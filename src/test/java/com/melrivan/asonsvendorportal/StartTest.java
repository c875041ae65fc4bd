/*
 * Builds MainActivity, asserts that it opens on LoginFragment, and prints the visible texts of its
 * window in layout order, showing empty fields as their hints in brackets.
 */
package com.melrivan.asonsvendorportal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

// Also the README's start command: prints the texts of the screen MainActivity shows.
public class StartTest extends AppTestBase {

    @Test
    public void mainActivityShowsTheLoginScreen() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        StringBuilder screen = new StringBuilder();
        printTexts(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
        assertTrue(screen.toString().contains("[User Name]\n[Password]\nSave Login\nI accept the liability waiver\nLogin\nClear"));
    }

    static void printTexts(View view, StringBuilder screen) {
        // Skips views that are INVISIBLE or GONE, together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons, EditTexts and CheckBoxes are TextViews too, so each prints its text, or its
        // hint in brackets when it has no text. Groups recurse in child order.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) screen.append(textView.getText()).append("\n");
            else if (textView.getHint() != null) screen.append("[").append(textView.getHint()).append("]\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
