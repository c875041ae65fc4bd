/*
 * Inflates the login form and fills it from the "MyPrefs" shared preferences when the saved-login
 * flag is set. The stored username and password go into the two text fields, and the checkbox is
 * ticked to match.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

public class LoginFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Public name of the preferences file. PhotoChooser and WebFragmentInspect open the same
     * "MyPrefs" file.
     */
    public static final String MyPREFERENCES = "MyPrefs";

    public static LoginFragment newInstance(int sectionNumber) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Fill in the credentials that onLoginClick saved when the user chose to save them
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // The flag is stored as the string "true", not a boolean. The default "" keeps equals from
        // meeting null, so a missing or other value leaves the fields blank.
        if (sharedpreferences.getString("saveLogin", "").equals("true")) {
            ((EditText) rootView.findViewById(R.id.editText)).setText(sharedpreferences.getString("username", ""));
            ((EditText) rootView.findViewById(R.id.editText2)).setText(sharedpreferences.getString("password", ""));
            ((CheckBox) rootView.findViewById(R.id.checkBox)).setChecked(true);
        }
        return rootView;
    }
}
